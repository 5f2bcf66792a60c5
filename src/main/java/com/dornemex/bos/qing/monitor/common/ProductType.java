package com.dornemex.bos.qing.monitor.common;

/**
 * Product a monitored cluster belongs to; set by the Cluster.Product property.
 */
public enum ProductType {
    /**
     * Cluster.Product must match this name exactly, because init parses it with valueOf.
     */
    QING
}
