/*
 * Carries the HTTP status code of a failed POST, with the response body as its message.
 */
package com.dornemex.qing.monitor.broker.common.http;

public class ErrorHttpResponseException extends Exception {
	private int errorResponseCode;
	
	public ErrorHttpResponseException(int errorResponseCode, String message) {
		super(message);
		this.errorResponseCode = errorResponseCode;
	}
	
	public int getErrorResponseCode() {
		return errorResponseCode;
	}
	
}
