/*
 * Collects monitoring data for one calculation service over JMX and uploads it as a single
 * MonitorData batch on each run. The run refreshes the service info, always records the running
 * status, and only when the service is RUNNING and JMX connects does it read attributes from the
 * MBean named by the service's "mbean" custom info. Most single-attribute getters share one
 * pattern: try the read, and on MBeanCommunicationException reconnect once and retry, or throw if
 * reconnecting fails. The distributed-cache flag is cached in a field across runs, and any failure
 * that escapes a getter aborts that run's upload.
 */
package com.dornemex.qing.monitor.broker.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.bos.qing.monitor.common.JMXStatus;
import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.JoinMonitorInfo;
import com.dornemex.bos.qing.monitor.model.ServiceBroker;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.ServiceRuntime;
import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.common.JoinMonitorInfoHelper;
import com.dornemex.qing.monitor.broker.exception.MBeanCommunicationException;
import com.dornemex.qing.monitor.broker.exception.QMonitorJmxException;
import com.dornemex.qing.monitor.broker.util.ServiceMonitorDataUploader;
import com.dornemex.qing.monitor.broker.util.ServiceVirtualMachineHelper;

import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.openmbean.CompositeData;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QingCalcServiceMonitorDataJmxCollectTask extends BaseJmxCollectTask implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(QingCalcServiceMonitorDataJmxCollectTask.class);
    /**
     * Null means the flag has not been read yet; once a real value is read it is reused by every
     * later run of this task. When the attribute is missing, isUseDistributeCache returns true
     * without storing it, so the lookup repeats on each run.
     */
    private Boolean isUsingDistributeCache;

    public QingCalcServiceMonitorDataJmxCollectTask(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    /**
     * Maps the ZkLockUsable attribute by its string form: only "true" gives CONNECTED, and
     * anything else, including a null value printed as "null", gives DISCONNECTED. A failed retry
     * or any other JMX exception propagates to run, where it stops the whole upload for that
     * cycle.
     */
    private String getZkLockClientStatus() throws QMonitorJmxException {
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "ZkLockUsable");
            return String.valueOf(attributeValue).equals("true") ? "CONNECTED" : "DISCONNECTED";
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "ZkLockUsable");
                return String.valueOf(attributeValue).equals("true") ? "CONNECTED" : "DISCONNECTED";
            }else {
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }
    }

    /**
     * Returns -1 when the attribute does not exist on the MBean or its value is null or blank. The
     * AttributeNotFoundException check covers only the first read, because an exception thrown
     * inside the retry block is not caught by the sibling catch.
     */
    private int getBucketGroupMountCount() throws QMonitorJmxException {
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "DfsMountGroupCount");
            return parseBucketGroupMountValue(attributeValue);
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "DfsMountGroupCount");
                return parseBucketGroupMountValue(attributeValue);
            }else{
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }catch(QMonitorJmxException e){
            // Only a missing attribute is turned into the -1 sentinel; other JMX failures are
            // rethrown.
            if(e.getCause() instanceof AttributeNotFoundException){
                return -1;
            }
            throw e;
        }
    }

    private int parseBucketGroupMountValue(Object attributeValue){
        if(null == attributeValue){
            return -1;
        }
        String strValue = String.valueOf(attributeValue);
        if(StringUtils.isBlank(strValue)){
            return -1;
        }
        // The string must be a plain integer: "12" gives 12, while a value such as "12.0" throws
        // NumberFormatException to the caller.
        return Integer.valueOf(strValue);
    }

    /**
     * Turns each CompositeData entry of QingThreadPoolMonitorInfos into one CALC_THREAD_POOL scene
     * keyed by the pool name. There is no reconnect retry here, and any exception (null array,
     * missing key, bad cast or unparsable number) is logged. Scenes built before the failure are
     * still returned, so the result may be partial or empty but never null.
     */
    private List<SceneData> collectThreadPoolMonitorData(){
        List<SceneData> monitorInfos = new ArrayList<>();
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try{
            CompositeData[] datas =  (CompositeData[])mbeanClient.getMbeanAttribute(mbeanName, "QingThreadPoolMonitorInfos");

            for(CompositeData data : datas){
                SceneData sceneData = new SceneData();
                String threadPoolName = data.get("threadPoolName").toString();
                sceneData.setCustomSceneDataKey(threadPoolName);
                sceneData.setSceneType(MonitorSceneType.CALC_THREAD_POOL);
                // Counts are parsed from their string form as Integer, so every one of these items
                // must be present and integral or the loop stops at this entry.
                sceneData.addDimensionData(DimensionType.THREAD_POOL_MAXSIZE, Integer.valueOf(data.get("maxPoolSize").toString()));
                sceneData.addDimensionData(DimensionType.THREAD_POOL_ACTIVE_COUNT, Integer.valueOf(data.get("currentActiveCount").toString()));
                sceneData.addDimensionData(DimensionType.THREAD_POOL_REJECTED_COUNT, Integer.valueOf(data.get("rejectedThreadCount").toString()));
                sceneData.addDimensionData(DimensionType.THREAD_POOL_LONG_RUNNING_COUNT, Integer.valueOf(data.get("longRunningThreadCount").toString()));
                // The usage ratio is the only value parsed as a Double.
                sceneData.addDimensionData(DimensionType.THREAD_POOL_USAGE, Double.valueOf(data.get("useRatio").toString()));
                sceneData.addDimensionData(DimensionType.THREAD_POOL_NAME, threadPoolName);
                monitorInfos.add(sceneData);
            }
        } catch (Exception e) {
            logger.error("collect thread pool data error", e);
        }
        return monitorInfos;
    }

    /**
     * Builds one BUCKET_GROUP_STATE scene per entry of DfsUnMountedBucketGroups, with the same
     * log-and-return-partial handling as the thread pool collector.
     */
    private List<SceneData> collectBucketGroupsState(){
        List<SceneData> monitorInfos = new ArrayList<>();
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try{
            CompositeData[] datas =  (CompositeData[])mbeanClient.getMbeanAttribute(mbeanName, "DfsUnMountedBucketGroups");
            for(CompositeData data : datas){
                SceneData sceneData = new SceneData();
                String serverIp = data.get("serverIp").toString();
                String groupName = data.get("groupName").toString();
                // The key joins server IP and group name with an underscore, so serverIp "s1" and
                // groupName "g1" give "s1_g1", which keeps one group on different servers
                // distinct.
                sceneData.setCustomSceneDataKey(serverIp + "_" + groupName);
                sceneData.setSceneType(MonitorSceneType.BUCKET_GROUP_STATE);
                sceneData.addDimensionData(DimensionType.BUCKET_GROUP_NAME, groupName);
                sceneData.addDimensionData(DimensionType.BUCKET_GROUP_MOUNT_STATE, data.get("mountState").toString());
                sceneData.addDimensionData(DimensionType.BUCKET_GROUP_SERVER_IP, serverIp);
                sceneData.addDimensionData(DimensionType.BUCKET_GROUP_SERVER_FILE_PATH, data.get("serverFilePath").toString());
                sceneData.addDimensionData(DimensionType.BUCKET_GROUP_SERVER_NFS_PATH, data.get("serverNFSFilePath").toString());
                monitorInfos.add(sceneData);
            }
        } catch (Exception e) {
            logger.error("collect thread pool data error", e);
        }
        return monitorInfos;
    }

    /**
     * Reads the JoinMonitorInfo composite and converts it with JoinMonitorInfoHelper, using the
     * same reconnect-once retry as the other getters.
     */
    private JoinMonitorInfo getJoinMonitorInfos() throws QMonitorJmxException {
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            CompositeData data = (CompositeData)mbeanClient.getMbeanAttribute(mbeanName, "JoinMonitorInfo");
            return JoinMonitorInfoHelper.buildJoinMonitorInfo(data);
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                CompositeData data = (CompositeData)mbeanClient.getMbeanAttribute(mbeanName, "JoinMonitorInfo");
                return JoinMonitorInfoHelper.buildJoinMonitorInfo(data);
            }else {
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }
    }

    /**
     * Same string mapping as the ZooKeeper status, applied to the RedisUsable attribute.
     */
    private String getRedisClientStatus() throws QMonitorJmxException {
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "RedisUsable");
            return String.valueOf(attributeValue).equals("true") ? "CONNECTED" : "DISCONNECTED";
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "RedisUsable");
                return String.valueOf(attributeValue).equals("true") ? "CONNECTED" : "DISCONNECTED";
            }else {
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }
    }

    @Override
    public void run() {
        // While the broker is suspended the task returns at once, so no data, not even the base
        // status, is uploaded.
        if(QingMonitorBroker.getInstance().isSuspended()){
            return;
        }
        try{
            //1.检查心跳 - 是否活动。
            ServiceVirtualMachineHelper.refreshServiceInfo(this.serviceInfo);
            // The runtime is read only after refreshServiceInfo has run, so the status and process
            // id reflect this run's refresh.
            ServiceRuntime serviceRuntime = this.serviceInfo.getRuntimeInfo();
            List<SceneData> allSceneDatas = new ArrayList<>();

            // The base status scene is added before any status check, so even a stopped service
            // reports its running status.
            SceneData baseStatus = new SceneData();
            baseStatus.setSceneType(MonitorSceneType.SERVICE_BASE_STATUS);
            baseStatus.addDimensionData(DimensionType.SERVICE_RUNNING_STATUS,serviceRuntime.getServiceStatus());
            allSceneDatas.add(baseStatus);

            if(serviceRuntime.getServiceStatus() == ServiceStatus.RUNNING) {
                //2.心跳检查通过，通过JMX检查
                boolean jmxConnectable = mbeanClient.connectJmx();
                // The result of this connect attempt is both reported and used below to decide
                // whether any MBean attributes are read.
                baseStatus.addDimensionData(DimensionType.SERVICE_JMX_STATUS, jmxConnectable ? JMXStatus.USABLE : JMXStatus.UNUSABLE);

                //3.获取JMX监控数据
                    //3.1 CPU数据
                allSceneDatas.addAll(CpuUseRatioCache.drainToSceneDatas(serviceRuntime.getProcessId()));

                if(jmxConnectable){
                    baseStatus.addDimensionData(DimensionType.ZK_CLIENT_STATUS, getZkLockClientStatus());
                    // Short-circuit order matters: the distributed-cache flag is not read, or
                    // cached, until the service reports ready, and Redis status is added only when
                    // both are true.
                    if(isQingServiceReady() && isUseDistributeCache()) {
                        baseStatus.addDimensionData(DimensionType.REDIS_CLIENT_STATUS, getRedisClientStatus());
                    }
                            //3.3 内存
                    allSceneDatas.add(collectMemoryData(serviceRuntime));
                            //3.5 线程池信息
                    allSceneDatas.addAll(collectThreadPoolMonitorData());
                            //3.6 DFS Bucket Group挂载情况
                    allSceneDatas.addAll(collectBucketGroupsState());
                            //3.4 计算状态信息。
                    allSceneDatas.add(collectJoinData());
                }
            }

            //4.上传监控数据。
            MonitorData monitorData = new MonitorData();
            ServiceBroker broker = QingMonitorBroker.getInstance().getBroker();
            // The cluster name comes from the Cluster.Name system property and is null when that
            // property is not set.
            monitorData.setClusterName(System.getProperty("Cluster.Name"));
            monitorData.setData(allSceneDatas.toArray(new SceneData[0]));
            monitorData.setBrokerId(broker.getBrokerId());
            monitorData.setProductName(broker.getClusterProduct().name());
            monitorData.setFromServiceIp(serviceInfo.getServiceIp());
            monitorData.setServiceType(serviceInfo.getServiceType());
            ServiceMonitorDataUploader.getInstance().uploadData(monitorData);
        }catch(Throwable e){
            logger.error("",e);
        }
    }

    /**
     * A service whose MBean lacks the ServiceReady attribute is treated as ready, so Redis status
     * can still be collected.
     */
    private boolean isQingServiceReady() throws QMonitorJmxException {
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "ServiceReady");
            return String.valueOf(attributeValue).equals("true");
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "ServiceReady");
                return String.valueOf(attributeValue).equals("true");
            }else {
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }catch(QMonitorJmxException e){
            // As in the bucket group count, this mapping applies only to the first read and not to
            // a failure inside the retry.
            if(e.getCause() instanceof AttributeNotFoundException){
                return true;
            }
            throw e;
        }
    }

    /**
     * Returns the cached flag when present; otherwise reads UsingDistributeCache, with "true" as
     * the only value that enables it, and stores the result.
     */
    private boolean isUseDistributeCache() throws QMonitorJmxException {
        if(null != isUsingDistributeCache) {
            return isUsingDistributeCache;
        }
        String mbeanName = serviceInfo.getCustomInfo("mbean");
        try {
            Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "UsingDistributeCache");
            isUsingDistributeCache = String.valueOf(attributeValue).equals("true");
            return isUsingDistributeCache;
        } catch (MBeanCommunicationException e) {
            if(mbeanClient.connectJmx()) {
                Object attributeValue = mbeanClient.getMbeanAttribute(mbeanName, "UsingDistributeCache");
                isUsingDistributeCache = String.valueOf(attributeValue).equals("true");
                return isUsingDistributeCache;
            }else {
                throw new MBeanCommunicationException("qing service jmx not usable");
            }
        }catch(QMonitorJmxException e){
            if(e.getCause() instanceof AttributeNotFoundException){
                // A missing attribute defaults to true but is deliberately not cached, matching
                // the field's null-means-unknown rule.
                return true;
            }
            throw e;
        }
    }

    /**
     * Always returns a CALC_JOIN scene; when the JMX read or JSON serialization fails the error is
     * logged and the scene carries only the dimensions added before the failure, possibly none.
     */
    private SceneData collectJoinData(){
        SceneData sceneData = new SceneData();
        sceneData.setSceneType(MonitorSceneType.CALC_JOIN);
        try {
            JoinMonitorInfo monitorInfo = this.getJoinMonitorInfos();
            sceneData.addDimensionData(DimensionType.JOIN_CURRENT_BLOCK_COUNT, monitorInfo.getCurrentBlockedSize());
            sceneData.addDimensionData(DimensionType.JOIN_CURRENT_DELAY_COUNT, monitorInfo.getCurrentDelayedSize());
            sceneData.addDimensionData(DimensionType.JOIN_CURRENT_RETRY_COUNT, monitorInfo.getCurrentRetryTaskSize());
            sceneData.addDimensionData(DimensionType.JOIN_CURRENT_SUBMIT_COUNT, monitorInfo.getCurrentTaskSize());
            sceneData.addDimensionData(DimensionType.JOIN_TOTAL_INTERRUPT_COUNT, monitorInfo.getTotalInterruptedTaskSize());
            sceneData.addDimensionData(DimensionType.JOIN_TOTAL_TIMEOUT_COUNT, monitorInfo.getTotalTimeoutTaskSize());
            sceneData.addDimensionData(DimensionType.JOIN_TOTAL_SUBMIT_COUNT, monitorInfo.getTotalSubmitSize());
            sceneData.addDimensionData(DimensionType.JOIN_TOTAL_SUCCEED_COUNT, monitorInfo.getTotalSucceedSize());
            // The error trace list is serialized to JSON only when it has at least one entry, so a
            // clean run adds no JOIN_ERROR_DETAIL dimension.
            if(monitorInfo.getErrorJoinTraces().size() > 0) {
                ObjectMapper objectMapper = new ObjectMapper();
                String errJoinDetailJson = objectMapper.writeValueAsString(monitorInfo.getErrorJoinTraces());
                sceneData.addDimensionData(DimensionType.JOIN_ERROR_DETAIL, errJoinDetailJson);
            }
        } catch (QMonitorJmxException e) {
            logger.error("collect join monitor data error",e);
        } catch (JsonProcessingException e) {
            logger.error("collect join monitor data error",e);
        }
        return sceneData;
    }
}
