/*
 * Starts the periodic collectors for a monitored service on one shared pool of five scheduler
 * threads. Calculate, DFS and ZooKeeper services each get a JMX collect task every PERIOD ms. They
 * also get a CPU sampler every 3 s, whose samples the collect task drains, when the service is on
 * this host and the OS is not Windows. Redis gets only its collect task, other types get nothing,
 * and every task first runs 3 s after scheduling.
 */
package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorTaskScheduler {
    private static ScheduledExecutorService schedulePool = Executors.newScheduledThreadPool(5);
    private static Logger logger = LoggerFactory.getLogger(MonitorTaskScheduler.class);
    /**
     * The collect interval is in milliseconds; 60 * 1000 gives a default of 60000, one minute.
     */
    private static long PERIOD = 60 * 1000;

    static {
        // 检测 broker 启动参数是否指定监测间隔时间，没有则为默认
        String configPeriod = System.getProperty("Monitor.Period");
        if (null != configPeriod && !configPeriod.isEmpty()) {
            try {
                // A value that is not a whole number, such as "1m", logs a warning and leaves the
                // 60000 ms default in place.
                PERIOD = Long.valueOf(configPeriod);
            } catch (NumberFormatException e) {
                logger.warn("monitor period config is not valid number");
            }
        }
    }

    private static void scheduleCpuCollectorLocal(ServiceInfo targetService) {
        String localIp = QingMonitorBroker.getInstance().getLocalIp();
        String osName = System.getProperty("os.name").toUpperCase();
        if (osName.contains("WINDOWS")) {
            return; // windows 不支持 top 命令
        }
        // Only a service whose IP matches this host is sampled, because top sees local processes
        // only.
        if (localIp.equals(targetService.getServiceIp())) {
            // Sampling every 3 s against the default 60 s collect period means about 20 CPU
            // samples are drained and uploaded per collect run.
            schedulePool.scheduleAtFixedRate(new LocalCpuRatioCollectTask(targetService), 3000, 3000,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Calling this twice for the same service schedules a second, independent set of tasks.
     */
    public static void startMonitorTask(ServiceInfo serviceInfo) {
        switch (serviceInfo.getServiceType()) {
        case CALCULATE:
            logger.info("start calculate service data collection task");
            scheduleCpuCollectorLocal(serviceInfo);
            schedulePool.scheduleAtFixedRate(new QingCalcServiceMonitorDataJmxCollectTask(serviceInfo), 3000, PERIOD,
                    TimeUnit.MILLISECONDS);
            break;
        case DFS:
            logger.info("start dfs service data collection task");
            scheduleCpuCollectorLocal(serviceInfo);
            schedulePool.scheduleAtFixedRate(new QingDFSServiceMonitorDataJmxCollectTask(serviceInfo), 3000, PERIOD,
                    TimeUnit.MILLISECONDS);
            break;
        case ZOOKEEPER:
            logger.info("start zookeeper data collection task");
            scheduleCpuCollectorLocal(serviceInfo);
            schedulePool.scheduleAtFixedRate(new ZookeeperMonitorDataJmxCollectTask(serviceInfo), 3000, PERIOD,
                    TimeUnit.MILLISECONDS);
            break;
        case REDIS:
            logger.info("start redis monitor data collection task");
            schedulePool.scheduleAtFixedRate(new RedisMonitorDataCollectTask(serviceInfo), 3000, PERIOD,
                    TimeUnit.MILLISECONDS);
            break;
        default:
            break;
        }

    }
}
