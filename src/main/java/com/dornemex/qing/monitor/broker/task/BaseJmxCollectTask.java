/*
 * Gathers one round of monitoring data for a service and hands it to the uploader as a list of
 * scene records, using a JMX client taken from a pool keyed by service type. run refreshes the
 * service info and always builds a base-status scene. Only for a running service does it add JMX
 * reachability, the CPU samples drained from CpuUseRatioCache for the process id, and, if JMX
 * connected, a memory scene from collectMemoryData. The client and service info are protected
 * fields that subclasses can use.
 */
package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.common.JMXStatus;
import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.MemUsage;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.ServiceRuntime;
import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.exception.QMonitorJmxException;
import com.dornemex.qing.monitor.broker.mbean.JmxClient;
import com.dornemex.qing.monitor.broker.mbean.JmxClientPool;
import com.dornemex.qing.monitor.broker.util.ServiceMonitorDataUploader;
import com.dornemex.qing.monitor.broker.util.ServiceVirtualMachineHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJmxCollectTask implements Runnable {
    protected JmxClient mbeanClient;
    protected ServiceInfo serviceInfo;

    /**
     * The constructor is protected, so instances come from subclasses or this package; the pooled
     * client is fetched once here and reused on every run.
     */
    protected BaseJmxCollectTask(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        // 从连接池中获取一个连接
        mbeanClient = JmxClientPool.getJmxClient(serviceInfo.getServiceType());
    }

    private static Logger logger = LoggerFactory.getLogger(BaseJmxCollectTask.class);

    /**
     * The JMX memory read happens before any dimension is added, so if it throws
     * QMonitorJmxException the error is logged and the returned scene carries only its MEMORY
     * type, not even the out-of-memory flag.
     */
    protected SceneData collectMemoryData(ServiceRuntime serviceRuntime) {
        SceneData memData = new SceneData();
        memData.setSceneType(MonitorSceneType.MEMORY);
        try {
            // get memory usage mbean
            MemUsage memUsage = mbeanClient.getMemUsage();
            memData.addDimensionData(DimensionType.MEMORY_OUT, serviceRuntime.isOutOfMemory());
            memData.addDimensionData(DimensionType.MEMORY_HEAP_USAGE, memUsage.getHeapMemUsage());
            memData.addDimensionData(DimensionType.MEMORY_HEAP_MAX, memUsage.getMaxHeap());
            memData.addDimensionData(DimensionType.MEMORY_OLD_USAGE, memUsage.getOldMemUsage());
            memData.addDimensionData(DimensionType.MEMORY_OLD_USED, memUsage.getOldUsed());
            memData.addDimensionData(DimensionType.MEMORY_EDEN_USAGE, memUsage.getEdenMemUsage());
            memData.addDimensionData(DimensionType.MEMORY_EDEN_USED, memUsage.getEdenUsed());
        } catch (QMonitorJmxException e) {
            logger.error("get memory mbean data error", e);
        }
        return memData;
    }

    /**
     * One collect run of a service that is watched for its status, CPU and memory alone (DFS,
     * ZooKeeper): nothing while the broker is suspended; the running status always, the JMX
     * status, CPU samples and memory while the service runs.
     */
    @Override
    public void run() {
        // While the broker is suspended the whole round is skipped, including the upload.
        if (QingMonitorBroker.getInstance().isSuspended()) {
            return;
        }
        try {
            // This refresh runs before the runtime info is read, so the status and process id
            // below come from it.
            ServiceVirtualMachineHelper.refreshServiceInfo(this.serviceInfo);
            ServiceRuntime serviceRuntime = this.serviceInfo.getRuntimeInfo();
            List<SceneData> allSceneDatas = new ArrayList<>();
            SceneData baseStatus = new SceneData();
            baseStatus.setSceneType(MonitorSceneType.SERVICE_BASE_STATUS);
            baseStatus.addDimensionData(DimensionType.SERVICE_RUNNING_STATUS, serviceRuntime.getServiceStatus());
            allSceneDatas.add(baseStatus);
            if (serviceRuntime.getServiceStatus() == ServiceStatus.RUNNING) {
                boolean jmxConnectable = mbeanClient.connectJmx();
                // JMX reachability goes into the same base-status scene as the running status, so
                // one upload holds both.
                baseStatus.addDimensionData(DimensionType.SERVICE_JMX_STATUS, jmxConnectable ? JMXStatus.USABLE : JMXStatus.UNUSABLE);
                // Draining removes the samples from the cache, so each sample taken by
                // LocalCpuRatioCollectTask is uploaded once.
                allSceneDatas.addAll(CpuUseRatioCache.drainToSceneDatas(serviceRuntime.getProcessId()));
                if (jmxConnectable) {
                    allSceneDatas.add(collectMemoryData(serviceRuntime));
                }
            }
            ServiceMonitorDataUploader.getInstance().uploadData(serviceInfo, allSceneDatas);
        } catch (Throwable e) {
            logger.error("", e);
        }
    }
}
