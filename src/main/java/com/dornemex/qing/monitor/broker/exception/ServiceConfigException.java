package com.dornemex.qing.monitor.broker.exception;

/**
 * The monitored service configuration is missing or invalid; the broker does not start with it.
 */
public class ServiceConfigException extends Exception {
    public ServiceConfigException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the stack trace shows the underlying failure.
     */
    public ServiceConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
