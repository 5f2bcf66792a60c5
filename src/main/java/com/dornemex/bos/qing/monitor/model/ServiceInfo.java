package com.dornemex.bos.qing.monitor.model;

import com.dornemex.bos.qing.monitor.common.QingServiceType;

import java.util.HashMap;
import java.util.Map;

/**
 * One watched service as configured, with the runtime state the broker finds for it.
 */
public class ServiceInfo {
    /**
     * serviceType and serviceIp stay null until set.
     */
    private QingServiceType serviceType;
    private String serviceIp;
    /**
     * Never null; adding a key again replaces the earlier value.
     */
    private Map<String, String> customInfos = new HashMap<String, String>();
    /**
     * Created with the service and never replaced, so every thread works on this one runtime
     * object.
     */
    private ServiceRuntime runtimeInfo = new ServiceRuntime();

    public QingServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(QingServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public void addCustomInfo(String key, String value) {
        customInfos.put(key, value);
    }

    /**
     * Null when the key was never added or was added with a null value.
     */
    public String getCustomInfo(String key) {
        return customInfos.get(key);
    }

    public ServiceRuntime getRuntimeInfo() {
        return runtimeInfo;
    }
}
