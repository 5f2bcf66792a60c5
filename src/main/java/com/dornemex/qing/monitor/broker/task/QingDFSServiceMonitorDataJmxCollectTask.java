package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;

/**
 * Watches a DFS service over JMX: its status, CPU and memory, as BaseJmxCollectTask collects them.
 */
public class QingDFSServiceMonitorDataJmxCollectTask extends BaseJmxCollectTask {

    /**
     * Adds nothing to BaseJmxCollectTask; the subclass only gives DFS its own type.
     */
    public QingDFSServiceMonitorDataJmxCollectTask(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }
}
