package com.dornemex.bos.qing.monitor.common;

/**
 * Whether a running service answers over JMX.
 */
public enum JMXStatus {
    /**
     * Two values only; there is no state for a service not yet checked.
     */
    USABLE, UNUSABLE
}
