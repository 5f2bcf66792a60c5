/*
 * Opens this broker's WebSocket connection to the master's job channel and sends job messages over
 * it. start derives the WebSocket URL from the master REST base URL and connects a single
 * BrokerJobSocket. That socket both serves incoming job requests and carries outgoing messages.
 * stop shuts the client down once. sendJobMsg serializes a BrokerJobActionMsg with Jackson and
 * sends it in blocking or callback form.
 */
package com.dornemex.qing.monitor.broker.job.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.bos.qing.monitor.model.ServiceBroker;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSocketClient {

    private static Logger logger = LoggerFactory.getLogger(JobSocketClient.class) ;

    private WebSocketClient webSocketClient = new WebSocketClient() ;

    /**
     * All sends go through this one instance, so they work only while its session is open.
     */
    private BrokerJobSocket jobSocket = new BrokerJobSocket() ;

    public JobSocketClient(){}

    public void start(){

        String masterHttpUrl = System.getProperty("Master.Rest.BaseUrl") ;

        String wsUri = null ;

        if(masterHttpUrl.startsWith("https")){

            wsUri = masterHttpUrl.replace("https","wss").replace("/rest","/job-channel") ;

        }else{
            wsUri = masterHttpUrl.replace("http","ws").replace("/rest","/job-channel") ;
        }

        try{
            webSocketClient.start();
            URI dest = new URI(wsUri);
            ClientUpgradeRequest request = new ClientUpgradeRequest();

            // These headers identify this broker to the master during the upgrade handshake: its
            // IP, cluster name and product name.
            ServiceBroker brokerMeta =  QingMonitorBroker.getInstance().getBroker() ;
            request.setHeader("brokerIp",brokerMeta.getBrokerIp());
            request.setHeader("clusterName",brokerMeta.getClusterName());
            request.setHeader("productName",brokerMeta.getClusterProduct().name());
            // connect starts the handshake and returns without waiting for it, so the session may
            // not exist yet when start returns, and a send made that early throws IOException.
            webSocketClient.connect(jobSocket, dest, request);
        }catch (Exception t){
            // A connection failure is logged and start returns normally.
            logger.error("connect to master job server failed",t);
        }
    }

    public void stop(){
        try{
            // Returns early when the client is already stopped or stopping.
            if(webSocketClient.isStopped() || webSocketClient.isStopping()){
                return;
            }
            webSocketClient.stop();
        }catch (Exception e){
            logger.error("stop socket client error",e);
        }
    }

    /**
     * Blocking variant: waits up to the 5 second limit in BrokerJobSocket.sendMsg for the write to
     * finish.
     */
    public void sendJobMsg(BrokerJobActionMsg jobMsg) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        ObjectMapper objectMapper = new ObjectMapper() ;
        String msg = objectMapper.writeValueAsString(jobMsg) ;
        jobSocket.sendMsg(msg);
    }

    public void sendJobMsg(BrokerJobActionMsg jobMsg,WriteCallback writeCallback) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper() ;
        String msg = objectMapper.writeValueAsString(jobMsg) ;
        jobSocket.sendMsg(msg,writeCallback);
    }



}
