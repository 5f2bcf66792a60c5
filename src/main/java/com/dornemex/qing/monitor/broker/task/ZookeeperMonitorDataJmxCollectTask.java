package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;

/**
 * Watches a ZooKeeper server over JMX: its status, CPU and memory, as BaseJmxCollectTask collects
 * them.
 */
public class ZookeeperMonitorDataJmxCollectTask extends BaseJmxCollectTask {

    public ZookeeperMonitorDataJmxCollectTask(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }
}
