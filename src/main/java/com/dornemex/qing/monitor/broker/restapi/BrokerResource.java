package com.dornemex.qing.monitor.broker.restapi;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.qing.monitor.broker.common.MonitorServiceConfigs;
import com.dornemex.qing.monitor.broker.job.reqhandler.JobReqHandlerFactory;
import com.dornemex.qing.monitor.broker.util.ServiceMonitorDataUploader;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * What the services' out-of-memory hooks, the followers and the other brokers send to this broker.
 */
@Path("broker")
public class BrokerResource {

    /**
     * The body is the process id of a service that ran out of memory; its next MEMORY scene says
     * so. An id of no watched service answers 404.
     */
    @POST
    @Path("outofmemory")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public Response outOfMemory(String processId) {
        // Whitespace around the id, such as a trailing newline, is ignored for the lookup; the 404
        // text still shows the body as sent.
        ServiceInfo serviceInfo = MonitorServiceConfigs.getServiceInfoByProcessId(processId.trim());
        if (null == serviceInfo) {
            return Response.status(Response.Status.NOT_FOUND).entity("no monitored service with process id " + processId).build();
        }
        // The flag lives on the shared ServiceInfo, so it reaches whichever task collects that
        // service next.
        serviceInfo.getRuntimeInfo().setOutOfMemory(true);
        return Response.ok("out of memory marked for " + serviceInfo.getServiceType()).build();
    }

    /**
     * A follower's monitor data, passed on as this broker's own.
     */
    @POST
    @Path("dataupload")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response dataUpload(MonitorData monitorData) {
        // The data is uploaded as received; a follower's brokerId in it is kept.
        ServiceMonitorDataUploader.getInstance().uploadData(monitorData);
        return Response.ok("ok").build();
    }

    /**
     * A job request that another broker forwarded here.
     */
    @POST
    @Path("jobrequest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BrokerJobActionMsg jobRequest(JobRequest jobRequest) {
        // The handler is chosen by the request's action, and its reply goes back as the JSON body
        // of this response.
        return JobReqHandlerFactory.getHandler(jobRequest.getAction()).handleJobReq(jobRequest);
    }
}
