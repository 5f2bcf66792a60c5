package com.dornemex.bos.qing.monitor.schedule.job.model;

/**
 * What a job request asks of a broker.
 */
public enum JobAction {
    /**
     * buildReply copies the request's action into the reply's jobAction.
     */
    CREATE, STATUS_SYNC, STOP
}
