/*
 * Builds the description of a text POST by chaining setters, each returning this, as in new
 * BrokerHttpEntity().setContent(json).setUseAuth(true).
 */
package com.dornemex.qing.monitor.broker.common.http;

import java.util.Map;

import org.apache.http.entity.ContentType;

/**
 * Describes one text POST: its body and content type, extra headers and whether to attach Basic
 * auth.
 */
public class BrokerHttpEntity {

	private String content;
	/**
	 * JSON unless set otherwise, which matches the JSON bodies QingMonitorBroker sends.
	 */
	private ContentType contentType = ContentType.APPLICATION_JSON;
	/**
	 * Null, not empty, when no extra headers are set.
	 */
	private Map<String, String> headers = null;
	/**
	 * Off by default; the shown callers all turn it on.
	 */
	private boolean useAuth = false;

	public String getContent() {
		return content;
	}

	public BrokerHttpEntity setContent(String content) {
		this.content = content;
		return this;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public BrokerHttpEntity setContentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public BrokerHttpEntity setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public boolean isUseAuth() {
		return useAuth;
	}

	public BrokerHttpEntity setUseAuth(boolean useAuth) {
		this.useAuth = useAuth;
		return this;
	}
}
