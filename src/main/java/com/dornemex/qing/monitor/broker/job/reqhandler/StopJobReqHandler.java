/*
 * Stops a job. A request whose service IP matches this broker's IP, ignoring case, goes to
 * LocalJobManager.stopJob; any other is forwarded through the broker, and its reply is returned
 * unchanged.
 */
package com.dornemex.qing.monitor.broker.job.reqhandler;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.job.LocalJobManager;

public class StopJobReqHandler  implements  JobReqHandler{
    @Override
    public BrokerJobActionMsg handleJobReq(JobRequest jobRequest) {
        String serverIp = jobRequest.getServiceIp() ;
        QingMonitorBroker qingMonitorBroker = QingMonitorBroker.getInstance() ;
        // This is the same routing test as in the create and status-sync handlers.
        boolean isLocalReq =   qingMonitorBroker.getLocalIp().equalsIgnoreCase(serverIp) ;
        if(isLocalReq){
            return LocalJobManager.getInstance().stopJob(jobRequest) ;
        }else{
            return qingMonitorBroker.remoteSendJobRequest(jobRequest);
        }
    }
}
