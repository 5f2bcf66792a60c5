/*
 * Wraps the scenes one collect run produced with the cluster, broker, product and source service
 * they came from; QingMonitorBroker.uploadData turns it into JSON with JsonUtil and posts it.
 */
package com.dornemex.bos.qing.monitor.model.data;

import com.dornemex.bos.qing.monitor.common.QingServiceType;

/**
 * What one collect run of one service uploads to the master.
 */
public class MonitorData {
    private String clusterName;
    /**
     * The array is kept as passed, not copied; null until set.
     */
    private SceneData[] data;
    private String brokerId;
    private String productName;
    private String fromServiceIp;
    /**
     * Written to JSON by its enum name.
     */
    private QingServiceType serviceType;

    /**
     * Jackson names the JSON fields after these getters, so renaming one changes what the receiver
     * reads.
     */
    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public SceneData[] getData() {
        return data;
    }

    public void setData(SceneData[] data) {
        this.data = data;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getFromServiceIp() {
        return fromServiceIp;
    }

    public void setFromServiceIp(String fromServiceIp) {
        this.fromServiceIp = fromServiceIp;
    }

    public QingServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(QingServiceType serviceType) {
        this.serviceType = serviceType;
    }
}
