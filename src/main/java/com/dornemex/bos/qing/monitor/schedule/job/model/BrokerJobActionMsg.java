/*
 * Carries a broker's answer to one JobRequest; LocalJobManager.buildReply fills it, copying reqId,
 * jobId and the action from the request.
 */
package com.dornemex.bos.qing.monitor.schedule.job.model;

/**
 * A broker's reply to a job request: code 0 for success, -1 for failure with the reason as
 * msgContent.
 */
public class BrokerJobActionMsg {
    /**
     * buildReply always sets 1.
     */
    private int msgType;
    private String reqId;
    private String jobId;
    private JobAction jobAction;
    /**
     * buildReply puts the replying broker's local IP here.
     */
    private String fromBrokerIp;
    private int code;
    /**
     * Null on a successful stop, the Quartz trigger state name on a status sync, and a stack trace
     * or reason on failure, as LocalJobManager fills it.
     */
    private String msgContent;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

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

    public JobAction getJobAction() {
        return jobAction;
    }

    public void setJobAction(JobAction jobAction) {
        this.jobAction = jobAction;
    }

    public String getFromBrokerIp() {
        return fromBrokerIp;
    }

    public void setFromBrokerIp(String fromBrokerIp) {
        this.fromBrokerIp = fromBrokerIp;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
