package com.dornemex.bos.qing.monitor.common;

/**
 * Kinds of service a broker can watch.
 */
public enum QingServiceType {
    /**
     * submitNewJob passes name() into the job data, so renaming a constant changes what the job
     * reads.
     */
    CALCULATE, DFS, ZOOKEEPER, REDIS
}
