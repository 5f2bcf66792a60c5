/*
 * Jetty WebSocket endpoint for the broker's job channel. Each incoming text frame is parsed as
 * JobRequest JSON and dispatched by action through JobReqHandlerFactory. The handler's
 * BrokerJobActionMsg is written back as JSON on the same session. The session field is set on
 * connect and cleared on close; the two sendMsg overloads push other messages over the current
 * session and throw IOException when none is open.
 */
package com.dornemex.qing.monitor.broker.job.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.qing.monitor.broker.job.reqhandler.JobReqHandler;
import com.dornemex.qing.monitor.broker.job.reqhandler.JobReqHandlerFactory;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket
public class BrokerJobSocket {
    private static Logger logger = LoggerFactory.getLogger(BrokerJobSocket.class) ;

    /**
     * The field is volatile so that callers of sendMsg on other threads see the value set or
     * cleared by the Jetty callbacks.
     */
    private volatile Session session;

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        logger.info(String.format("Connection closed: %d - %s%n", statusCode, reason));
        session = null;
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        logger.info(String.format("Got connect: %s%n", session));
        this.session = session;
        // An idle timeout of Integer.MAX_VALUE ms, about 24.8 days, keeps the long-lived channel
        // open through quiet periods with no job traffic.
        this.session.getPolicy().setIdleTimeout(Integer.MAX_VALUE);
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {
        logger.info(String.format("Got msg: %s%n", msg));
        ObjectMapper objectMapper = new ObjectMapper() ;
        try {
            JobRequest jobRequest = objectMapper.readValue(msg,JobRequest.class) ;
            JobReqHandler jobReqHandler = JobReqHandlerFactory.getHandler(jobRequest.getAction()) ;
            // An action with no registered handler gets no reply at all.
            if(null != jobReqHandler){
                BrokerJobActionMsg jobMsg = jobReqHandler.handleJobReq(jobRequest) ;
                String response = objectMapper.writeValueAsString(jobMsg);
                // sendString blocks this callback until the frame is written.
                session.getRemote().sendString(response);
            }
        } catch (IOException e) {
            logger.error("",e);
        }
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        logger.error("",cause);
    }

    /**
     * The callback variant returns at once, and the write outcome is delivered to writeCallback.
     */
    public void sendMsg(String msg,WriteCallback writeCallback) throws IOException {
        // One read of the field: onClose may clear it between a check and a second read.
        Session session = this.session;
        if(null != session){
            session.getRemote().sendString(msg,writeCallback);
        }else{
            throw new IOException("null session on socket") ;
        }
    }

    public void sendMsg(String msg) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        Session session = this.session;
        if(null != session){
            // The call waits at most 5 seconds, and a slower write makes get throw
            // TimeoutException.
            Future<Void> future = session.getRemote().sendStringByFuture(msg);
            future.get(5,TimeUnit.SECONDS) ;
        }else{
            throw new IOException("null session on socket") ;
        }
    }
}
