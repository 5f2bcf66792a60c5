/*
 * Maps each JobAction to one shared handler instance, built once when the class loads. getHandler
 * returns null for any action without an entry, so callers must check the result.
 */
package com.dornemex.qing.monitor.broker.job.reqhandler;

import com.dornemex.bos.qing.monitor.schedule.job.model.JobAction;

import java.util.HashMap;
import java.util.Map;

public class JobReqHandlerFactory {

    private static Map<JobAction,JobReqHandler> handlerMap = new HashMap<>() ;

    static {

        handlerMap.put(JobAction.CREATE, new NewJobReqHandler());
        handlerMap.put(JobAction.STATUS_SYNC, new JobStatusSyncHandler());
        handlerMap.put(JobAction.STOP, new StopJobReqHandler());

    }

    public static JobReqHandler getHandler(JobAction jobAction){
        return handlerMap.get(jobAction) ;
    }


}
