/*
 * Checked base exception for JMX monitoring failures, carrying a message and an optional cause.
 */
package com.dornemex.qing.monitor.broker.exception;

public class QMonitorJmxException extends Exception {
    public QMonitorJmxException(String message) {
        super(message);
    }

    public QMonitorJmxException(String message, Throwable cause) {
        super(message, cause);
    }
}
