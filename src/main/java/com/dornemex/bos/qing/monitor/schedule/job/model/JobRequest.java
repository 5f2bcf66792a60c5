package com.dornemex.bos.qing.monitor.schedule.job.model;

import com.dornemex.bos.qing.monitor.common.QingServiceType;

/**
 * A job request from the master: what to do with which job, on the broker of serviceIp, for the
 * service of serviceType. A blank cronExpression makes a job run once, at once.
 */
public class JobRequest {
    private String reqId;
    /**
     * The jobId also names the Quartz job and its trigger, so it must be unique among the
     * scheduled jobs.
     */
    private String jobId;
    private JobAction action;
    /**
     * remoteSendJobRequest puts serviceIp in place of localhost in Http.Url to reach that broker.
     */
    private String serviceIp;
    private QingServiceType serviceType;
    /**
     * A non-blank value must be a valid Quartz cron expression, or cronSchedule throws.
     */
    private String cronExpression;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public JobAction getAction() {
        return action;
    }

    public void setAction(JobAction action) {
        this.action = action;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public QingServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(QingServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
