/*
 * Submits a new job when the request targets this broker's IP, ignoring case, and forwards it
 * through the broker otherwise. For a local request it builds the reply itself, echoing the job
 * id, action and request id and naming this broker as the sender.
 */
package com.dornemex.qing.monitor.broker.job.reqhandler;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.bos.qing.monitor.util.StackTraceUtil;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.job.LocalJobManager;

public class NewJobReqHandler implements JobReqHandler {

    @Override
    public BrokerJobActionMsg handleJobReq(JobRequest jobRequest) {
        String serverIp = jobRequest.getServiceIp() ;
        QingMonitorBroker qingMonitorBroker = QingMonitorBroker.getInstance() ;
        boolean isLocalReq =   qingMonitorBroker.getLocalIp().equalsIgnoreCase(serverIp) ;
        if(isLocalReq){
            BrokerJobActionMsg brokerJobActionMsg = new BrokerJobActionMsg() ;
            brokerJobActionMsg.setMsgType(1);
            brokerJobActionMsg.setJobId(jobRequest.getJobId());
            brokerJobActionMsg.setJobAction(jobRequest.getAction());
            brokerJobActionMsg.setFromBrokerIp(qingMonitorBroker.getLocalIp());
            brokerJobActionMsg.setReqId(jobRequest.getReqId());
            // Any exception from submission becomes code -1 with its stack trace as the content,
            // so the caller always gets a reply instead of an exception; code 0 means the job was
            // submitted.
            try{
                LocalJobManager.getInstance().submitNewJob(jobRequest);
                brokerJobActionMsg.setCode(0);
            }catch (Exception e){
                brokerJobActionMsg.setCode(-1);
                brokerJobActionMsg.setMsgContent(StackTraceUtil.getStackTrace(e));
            }
            return brokerJobActionMsg ;
        }else{
            return qingMonitorBroker.remoteSendJobRequest(jobRequest);
        }

    }
}
