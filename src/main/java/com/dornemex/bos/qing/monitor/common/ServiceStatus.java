package com.dornemex.bos.qing.monitor.common;

/**
 * Whether a watched service process is alive.
 */
public enum ServiceStatus {
    /**
     * ServiceRuntime starts every service in STOPPED, the default before anything is found.
     */
    RUNNING, STOPPED
}
