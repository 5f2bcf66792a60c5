/*
 * Command-line client that posts a process id, taken from the first argument, as plain text to the
 * broker's broker/outofmemory REST path and logs the reply status and body. The base URL comes
 * from the Http.Url system property with its {Http.Port} token replaced by the Http.Port property,
 * so both must be set once broker.init is loaded.
 */
package com.dornemex.qing.monitor.broker;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.dornemex.bos.qing.monitor.util.EnvUtil;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.LoggerFactory;

public class OutOfMemoryProcessor {
	public static void main(String[] args)throws Exception {
		EnvUtil.loadProperty("broker.init");
        if (null == args || args.length==0) {
        		throw new Exception("processId param not found");
        }
        String processId=args[0];
		Client client = ClientBuilder.newClient(new ClientConfig().register(JacksonJsonProvider.class));
		String serverHttpPort = System.getProperty("Http.Port");
        String brokerRestBaseUrl = System.getProperty("Http.Url");
        // A null Http.Url or Http.Port makes replace throw NullPointerException before any request
        // is sent.
        WebTarget webTarget = client.target(brokerRestBaseUrl.replace("{Http.Port}", serverHttpPort)).path("broker").path("outofmemory");
        Invocation.Builder invocationBuilder = webTarget.request("text/plain");
        Entity<String> processIdEntity = Entity.entity(processId, "text/plain");
        // 调用rest服务，通知broker该进程内存溢出
        Response response = invocationBuilder.post(processIdEntity);
        LoggerFactory.getLogger(OutOfMemoryProcessor.class).info("upload response result,code:" + response.getStatus() + ",response msg:" + response.readEntity(String.class));
	}
}
