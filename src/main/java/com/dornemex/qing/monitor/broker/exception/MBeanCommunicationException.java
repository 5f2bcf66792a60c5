/*
 * A QMonitorJmxException for failures talking to an MBean, with an optional cause.
 */
package com.dornemex.qing.monitor.broker.exception;

public class MBeanCommunicationException extends QMonitorJmxException {
	public MBeanCommunicationException(String message) {
		super(message);
	}

	public MBeanCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
