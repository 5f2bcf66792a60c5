/*
 * Holds the settings for one multipart file upload: the file, extra text fields, charset,
 * multipart mode and whether to send Basic auth. BrokerHttpClient.postFile reads each of these to
 * build the request. The setters for file, auth and text fields return this, so those calls can be
 * chained.
 */
package com.dornemex.qing.monitor.broker.common.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;

public class BrokerFileHttpEntity {
 
	private File file = null;
	/**
	 * A repeated key replaces the earlier value, and getTextBody returns this same map rather than
	 * a copy.
	 */
	private Map<String,String> textBody = new HashMap<String,String>();
	private String charsetName = "utf-8";
	private HttpMultipartMode multipartMode = HttpMultipartMode.BROWSER_COMPATIBLE;
	private boolean useAuth = false;
    public boolean isUseAuth() {
		return useAuth;
	}

	public BrokerFileHttpEntity setUseAuth(boolean useAuth) {
		this.useAuth = useAuth;
		return this;
	}

	public File getFile() {
		return file;
	}
	
	public BrokerFileHttpEntity setFile(File file) {
		this.file = file;
		return this;
	}

	public Map<String,String> getTextBody() {
		return textBody;
	}
	
	public BrokerFileHttpEntity addTextBody(String key, String value) {
		this.textBody.put(key, value);
		return this;
	}
	
	public String getCharsetName() {
		return charsetName;
	}
	
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public HttpMultipartMode getMultipartMode() {
		return multipartMode;
	}

	public void setMultipartMode(HttpMultipartMode multipartMode) {
		this.multipartMode = multipartMode;
	}
	
	
}
