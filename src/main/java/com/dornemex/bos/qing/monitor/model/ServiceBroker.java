/*
 * Identifies a broker; QingMonitorBroker.init fills one from system properties and publishes it
 * whole.
 */
package com.dornemex.bos.qing.monitor.model;

import com.dornemex.bos.qing.monitor.common.ProductType;

/**
 * Identity of one broker in its cluster.
 */
public class ServiceBroker {
    /**
     * Built by that init as the local IP, a colon and Http.Port, so two brokers on one host differ
     * by port.
     */
    private String brokerId;
    private String brokerIp;
    private String clusterName;
    /**
     * Set through ProductType.valueOf, so an unknown Cluster.Product fails init.
     */
    private ProductType clusterProduct;

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public String getBrokerIp() {
        return brokerIp;
    }

    public void setBrokerIp(String brokerIp) {
        this.brokerIp = brokerIp;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ProductType getClusterProduct() {
        return clusterProduct;
    }

    public void setClusterProduct(ProductType clusterProduct) {
        this.clusterProduct = clusterProduct;
    }
}
