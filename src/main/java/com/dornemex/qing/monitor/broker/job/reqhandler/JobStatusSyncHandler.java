/*
 * Answers a status sync request. When the request's service IP equals this broker's IP, ignoring
 * case, LocalJobManager builds the reply; otherwise the broker forwards the request and returns
 * whatever reply that produces.
 */
package com.dornemex.qing.monitor.broker.job.reqhandler;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.job.LocalJobManager;

public class JobStatusSyncHandler  implements  JobReqHandler{

    @Override
    public BrokerJobActionMsg handleJobReq(JobRequest jobRequest) {
        String serverIp = jobRequest.getServiceIp() ;
        QingMonitorBroker qingMonitorBroker = QingMonitorBroker.getInstance() ;
        // A null service IP compares as unequal, so such a request is forwarded.
        boolean isLocalReq =   qingMonitorBroker.getLocalIp().equalsIgnoreCase(serverIp) ;
        if(isLocalReq){
            return LocalJobManager.getInstance().syncJobStatus(jobRequest) ;
        }else{
            return qingMonitorBroker.remoteSendJobRequest(jobRequest);
        }
    }
}
