/*
 * Checks one Redis service and uploads a single SERVICE_BASE_STATUS scene with its running status
 * through the shared ServiceMonitorDataUploader. run does nothing while the broker singleton is
 * suspended. Otherwise pingRedis resolves the address, in sentinel mode by first asking the
 * sentinel for the master's host and port, then opens a new connection, authenticates when a
 * password is set and pings. Every failure in a run is logged rather than thrown out of run.
 */
package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.util.ServiceMonitorDataUploader;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * Watches a Redis server through Redis itself: it runs when it answers PING, directly or, in
 * sentinel mode, as the master the sentinel names.
 */
public class RedisMonitorDataCollectTask implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(RedisMonitorDataCollectTask.class);
    /**
     * Used only in sentinel mode when "port" is blank. Outside sentinel mode a missing port is not
     * defaulted: the trim or parse below throws, and the result is STOPPED.
     */
    private static final int DEFAULT_SENTINEL_PORT = 26379;

    /**
     * Its custom info keys "port", "mode", "mastername" and "pwd" decide how pingRedis connects.
     */
    private ServiceInfo serviceInfo;

    public RedisMonitorDataCollectTask(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void run() {
        // lifeCycleStopping suspends the broker, so from then on nothing is pinged or uploaded.
        if (QingMonitorBroker.getInstance().isSuspended()) {
            return;
        }
        try {
            ServiceStatus status = pingRedis();
            SceneData baseStatus = new SceneData();
            baseStatus.setSceneType(MonitorSceneType.SERVICE_BASE_STATUS);
            baseStatus.addDimensionData(DimensionType.SERVICE_RUNNING_STATUS, status);
            // Redis uploads carry this status scene alone, with no memory or CPU scenes.
            List<SceneData> sceneDatas = Collections.singletonList(baseStatus);
            ServiceMonitorDataUploader.getInstance().uploadData(serviceInfo, sceneDatas);
        } catch (Throwable e) {
            logger.error("", e);
        }
    }

    /**
     * RUNNING on PONG, STOPPED on any failure: no answer, a refused AUTH, no master known to the
     * sentinel.
     */
    private ServiceStatus pingRedis() {
        // In sentinel mode these are replaced by the master's address, so the warning below names
        // whichever address was tried last.
        String host = serviceInfo.getServiceIp();
        String port = serviceInfo.getCustomInfo("port");
        try {
            if ("sentinel".equals(serviceInfo.getCustomInfo("mode"))) {
                // For example, a blank port gives 26379, and " 26381 " gives 26381 after the trim.
                int sentinelPort = StringUtils.isBlank(port) ? DEFAULT_SENTINEL_PORT : Integer.parseInt(port.trim());
                try (Jedis sentinel = new Jedis(host, sentinelPort)) {
                    // The reply's first element is the master's host and the second its port. The
                    // sentinel connection is closed before the master is pinged.
                    List<String> masterAddr = sentinel.sentinelGetMasterAddrByName(serviceInfo.getCustomInfo("mastername"));
                    host = masterAddr.get(0);
                    port = masterAddr.get(1);
                }
            }
            try (Jedis jedis = new Jedis(host, Integer.parseInt(port.trim()))) {
                String pwd = serviceInfo.getCustomInfo("pwd");
                // An empty or missing pwd skips AUTH. A refused one throws and ends in STOPPED.
                if (StringUtils.isNotEmpty(pwd)) {
                    jedis.auth(pwd);
                }
                return "PONG".equals(jedis.ping()) ? ServiceStatus.RUNNING : ServiceStatus.STOPPED;
            }
        } catch (Exception e) {
            logger.warn("redis " + host + ":" + port + " not usable: " + e.getMessage());
            return ServiceStatus.STOPPED;
        }
    }
}
