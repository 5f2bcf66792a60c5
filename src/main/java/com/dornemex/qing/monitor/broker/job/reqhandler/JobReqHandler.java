/*
 * Handles one job action: it takes a decoded JobRequest and returns the reply message that is sent
 * back to the master.
 */
package com.dornemex.qing.monitor.broker.job.reqhandler;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;

public interface JobReqHandler {

    BrokerJobActionMsg handleJobReq(JobRequest jobRequest) ;

}
