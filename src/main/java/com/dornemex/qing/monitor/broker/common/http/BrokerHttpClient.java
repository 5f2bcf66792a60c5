/*
 * Sends POST requests over one pooled Apache HttpClient and can add a Basic Authorization header
 * built from credentials decrypted at construction. The constructor builds the pool, the client
 * and the credentials, so every posting method shares a pool of at most five connections. The
 * blocking postData variants read the whole body and throw ErrorHttpResponseException for any
 * status other than 200. Some of them also map the JSON body to a class. The handler variant of
 * postData and postFile pass the response to a ResponseHandler instead. closeMe ends the client's
 * use.
 */
package com.dornemex.qing.monitor.broker.common.http;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.dornemex.bos.qing.monitor.util.JsonUtil;
import com.dornemex.bos.qing.monitor.util.SecurityUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerHttpClient {
	
	private static Logger logger = LoggerFactory.getLogger(BrokerHttpClient.class);
	
	private ClientConfig configuration;
	private final PoolingHttpClientConnectionManager pcm;
	private CloseableHttpClient httpClient = null;
	private String httpUser;
	private String httpPwd;
	
	public BrokerHttpClient() {
		this.configuration = new ClientConfig();
		this.configuration.register(JacksonJsonProvider.class);
		// Jersey connect and read timeouts are 6000 ms. This config is also given the same pool
		// pcm below, so it shares connections with httpClient.
		this.configuration = this.configuration.property(ClientProperties.CONNECT_TIMEOUT,6000);
	    this.configuration = this.configuration.property(ClientProperties.READ_TIMEOUT,6000);
	    // Marks the connection manager as shared, so a Jersey client closing does not shut down
	    // the pool.
	    this.configuration = this.configuration.property("jersey.config.apache.client.connectionManagerShared", true);
	  
	    pcm = new PoolingHttpClientConnectionManager();
        SocketConfig.Builder builder= SocketConfig.custom();
        // Socket read timeout of 6000 ms for requests sent through httpClient.
        SocketConfig socketConfig=builder.setSoTimeout(6000).build();
        pcm.setDefaultSocketConfig(socketConfig);
        // At most 4 connections per route and 5 in total. A sixth concurrent request waits until a
        // connection is released.
        pcm.setDefaultMaxPerRoute(4);
        pcm.setMaxTotal(5);
        this.configuration = configuration.property(ApacheClientProperties.CONNECTION_MANAGER, pcm);
        this.configuration.connectorProvider(new ApacheConnectorProvider());
        
        // Every posting method uses this client. It draws from pcm, so the limits above apply to
        // it.
        httpClient = HttpClients.custom().setConnectionManager(pcm).build();
        initHttpAccess();
	}
	
	/**
	 * Decrypts the system property httpAccess and splits the result on ';'. The user is the first
	 * segment minus its first five characters, and the password is the second segment minus its
	 * first four. The decrypted text must have at least two segments of at least those lengths, or
	 * construction throws.
	 */
	private void initHttpAccess(){
        String httpAccessKey = System.getProperty("httpAccess");
        String accessContent = SecurityUtil.decryptAES(httpAccessKey);
        String[] accounts = accessContent.split(";");
        httpUser = accounts[0].substring(5);
        httpPwd = accounts[1].substring(4);
    }
	
    /**
     * An IOException on close is dropped. The instance should not be used to post afterwards.
     */
    public void closeMe() {
       try {
			this.httpClient.close();
		} catch (IOException e) {
		}
    }
    
    /**
     * 调用http服务post发送消息
     */
    public String postData(String url, BrokerHttpEntity entity) throws IOException, ErrorHttpResponseException {
        HttpPost httpPost = new HttpPost(url);

        // Entity headers are set first, so the Authorization header set below for useAuth replaces
        // any given here.
        Map<String, String> headers = entity.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
        }

        HttpEntity resEntity = null;
        try {
            if (entity.isUseAuth()) {
                String access = httpUser + ":" + httpPwd;
                // The header value is the Base64 of user:password encoded in UTF-8.
                String encoding = DatatypeConverter.printBase64Binary(access.getBytes("UTF-8"));
                httpPost.setHeader("Authorization", "Basic " + encoding);
            }

            // Blank content sends no body. Only the MIME type is set, so the header does not name
            // the UTF-8 charset used to encode the body.
            if (StringUtils.isNotBlank(entity.getContent())) {
                StringEntity stringEntity = new StringEntity(entity.getContent(), "utf-8");
                stringEntity.setContentType(entity.getContentType().getMimeType());
                httpPost.setEntity(stringEntity);
            }

            HttpResponse response = httpClient.execute(httpPost);
			resEntity = response.getEntity();
			// The body is read before the status check, so a failing response's text becomes the
			// exception message.
			String strResponse = EntityUtils.toString(resEntity);
			int respCode = response.getStatusLine().getStatusCode();

			if (respCode != 200) {
				throw new ErrorHttpResponseException(respCode, strResponse);
			}
			
			return strResponse;
		} finally {
			// Returns the connection to the pool. If execute threw, resEntity is still null and
			// nothing is consumed.
			EntityUtils.consume(resEntity);
		}
    }

    public <T> T postData(String url, StringEntity entity, Class<T> responseClass) throws IOException, ErrorHttpResponseException {
        HttpPost httpPost = new HttpPost(url);
		
        HttpEntity resEntity = null;
        String strResponse = null;
		try {
            // This variant always sends Basic auth, with no option to turn it off.
            String access = httpUser + ":" + httpPwd;
            String encoding = DatatypeConverter.printBase64Binary(access.getBytes("UTF-8"));
			httpPost.setHeader("Authorization", "Basic " + encoding);
		    httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			resEntity = response.getEntity();
			strResponse = EntityUtils.toString(resEntity);
			int respCode = response.getStatusLine().getStatusCode();

			if (respCode != 200) {
				throw new ErrorHttpResponseException(respCode, strResponse);
			}
		} finally {
			EntityUtils.consume(resEntity);
		}
		
		try {
		    // A parse failure is logged and null is returned, so callers must handle null as well
		    // as the thrown exceptions. A non-200 status never reaches this point.
		    return JsonUtil.fromJson(strResponse, responseClass);
        } catch (IOException e) {
            logger.error("convert json to target obj failed", e);
        }
		return null;
    }
    
	public <T> T postData(String url, BrokerHttpEntity entity, Class<T> responseClass) throws IOException, ErrorHttpResponseException {
		// Delegates to the String variant, so headers, auth and the status check behave the same,
		// then maps the body as above.
		String jsonResult = postData(url, entity);
		try {
		    return JsonUtil.fromJson(jsonResult, responseClass);
        } catch (IOException e) {
            logger.error("convert json to target obj failed", e);
        }
		return null;
	}
	
	
	public void postFile(String target, BrokerFileHttpEntity fileHttpEntity, ResponseHandler responseHandler) throws IOException {
		HttpPost httpPost = new HttpPost(target);
		
		MultipartEntityBuilder builder= MultipartEntityBuilder.create();
        // The charset name comes from the entity and must be one that Charset.forName accepts, or
        // this throws before anything is sent.
        builder.setCharset(Charset.forName(fileHttpEntity.getCharsetName()));
        builder.setMode(fileHttpEntity.getMultipartMode());
        
        // The file part is always sent under the field name file.
        builder.addBinaryBody("file",fileHttpEntity.getFile());

        Map<String, String> textBodys = fileHttpEntity.getTextBody();
        
        for (Map.Entry<String, String> textBodyEntry : textBodys.entrySet()) {
        	// Text fields go in the entity's charset; the default text type would write ISO-8859-1.
        	builder.addTextBody(textBodyEntry.getKey(), textBodyEntry.getValue(), ContentType.DEFAULT_TEXT.withCharset(fileHttpEntity.getCharsetName()));
		}
        
        if (fileHttpEntity.isUseAuth()) {
        	String access = httpUser + ":" + httpPwd;
        	String encoding = DatatypeConverter.printBase64Binary(access.getBytes("UTF-8"));
        	httpPost.setHeader("Authorization", "Basic " + encoding);
		}
        httpPost.setEntity(builder.build());
        // The handler processes the response, and the client releases the connection afterwards.
        // The handler's return value is discarded.
        this.httpClient.execute(httpPost,responseHandler);
	}
	
	public void postData(String target, BrokerHttpEntity entity, 
			ResponseHandler responseHandler) throws IOException {
		// Unlike the String-returning postData, this variant does not copy headers from entity
		// onto the request.
		HttpPost httpPost = new HttpPost(target);
		if (entity.isUseAuth()) {
			String access = httpUser + ":" + httpPwd;
			String encoding = DatatypeConverter.printBase64Binary(access.getBytes("UTF-8"));
			httpPost.setHeader("Authorization", "Basic " + encoding);
		}
		
		if (StringUtils.isNotBlank(entity.getContent())) {
			StringEntity stringEntity = new StringEntity(entity.getContent(), "Utf-8");
			stringEntity.setContentType(entity.getContentType().getMimeType());
			httpPost.setEntity(stringEntity);
		}
		
		this.httpClient.execute(httpPost,responseHandler);
	}
	

}
