package com.dornemex.qing.monitor.broker.util;

import com.dornemex.bos.qing.monitor.model.ServiceBroker;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMonitorDataUploader {
    private static Logger logger = Logger.getLogger(ServiceMonitorDataUploader.class.getName());
    private static ServiceMonitorDataUploader instance = new ServiceMonitorDataUploader();

    /**
     * Holds at most 1000 pending items; when full, new data is dropped rather than blocking
     * callers.
     */
    private LinkedBlockingQueue<MonitorData> monitorDataQueue = new LinkedBlockingQueue<MonitorData>(1000);

    private ServiceMonitorDataUploader() {
        // The consumer thread starts once, when the singleton is created at class load. It is a
        // daemon, so that its wait on the queue keeps no JVM alive that has finished its work.
        Thread dataUploader = new Thread(new DataUploader());
        dataUploader.setDaemon(true);
        dataUploader.start();
    }

    public static ServiceMonitorDataUploader getInstance() {
        return instance;
    }

    public void uploadData(MonitorData monitorData) {
        // Returns immediately; offer discards the item if the queue is full.
        monitorDataQueue.offer(monitorData);
    }

    /**
     * Wraps one service's scenes in a MonitorData from this broker, as the calc task builds it,
     * and queues it.
     */
    public void uploadData(ServiceInfo serviceInfo, List<SceneData> sceneDatas) {
        MonitorData monitorData = new MonitorData();
        ServiceBroker broker = QingMonitorBroker.getInstance().getBroker();
        monitorData.setClusterName(System.getProperty("Cluster.Name"));
        monitorData.setData(sceneDatas.toArray(new SceneData[0]));
        monitorData.setBrokerId(broker.getBrokerId());
        monitorData.setProductName(broker.getClusterProduct().name());
        monitorData.setFromServiceIp(serviceInfo.getServiceIp());
        monitorData.setServiceType(serviceInfo.getServiceType());
        uploadData(monitorData);
    }

    private class DataUploader implements Runnable {
        public void run() {
            while(true) {
                try {
                    MonitorData monitorData = monitorDataQueue.take();
                    QingMonitorBroker.getInstance().uploadData(monitorData);
                } catch (InterruptedException e) {
                    // Interruption is the only way the loop ends.
                    break;
                } catch (Exception e) {
                    // Upload failures are logged and the item is lost; the loop keeps running.
                    logger.log(Level.SEVERE, "upload error", e);
                }
            }

        }
    }
}
