package com.dornemex.bos.qing.monitor.model;

import com.dornemex.bos.qing.monitor.common.ServiceStatus;

/**
 * What the broker last found of a service's process. The collect tasks, the CPU sampler and the
 * out-of-memory resource run on different threads, hence the volatile fields.
 */
public class ServiceRuntime {
    /**
     * Starts as STOPPED so a service reads as stopped before any check has run.
     */
    private volatile ServiceStatus serviceStatus = ServiceStatus.STOPPED;
    /**
     * Empty, never null, while no process is known.
     */
    private volatile String processId = "";
    /**
     * Volatile makes each field visible on its own; no lock ties status, processId and this flag
     * together.
     */
    private volatile boolean outOfMemory;

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    public void setOutOfMemory(boolean outOfMemory) {
        this.outOfMemory = outOfMemory;
    }
}
