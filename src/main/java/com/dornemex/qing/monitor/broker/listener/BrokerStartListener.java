package com.dornemex.qing.monitor.broker.listener;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.common.MonitorServiceConfigs;
import com.dornemex.qing.monitor.broker.exception.ServiceConfigException;
import com.dornemex.qing.monitor.broker.job.transport.JobSocketClient;
import com.dornemex.qing.monitor.broker.task.MonitorTaskScheduler;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the broker's monitoring with the web server and suspends it when the server stops.
 */
public class BrokerStartListener extends AbstractLifeCycle.AbstractLifeCycleListener {
    private static Logger logger = LoggerFactory.getLogger(BrokerStartListener.class);

    /**
     * Set only when this broker starts as leader; it stays null on a follower, which is why
     * stopping checks it.
     */
    private JobSocketClient jobSocketClient;

    /**
     * Runs before the server's threads do, so a bad service config fails the start and nothing is
     * left running.
     */
    @Override
    public void lifeCycleStarting(LifeCycle event) {
        try {
            MonitorServiceConfigs.initOnStart();
        } catch (ServiceConfigException e) {
            // lifeCycleStarting cannot throw the checked exception, so it is wrapped; the
            // unchecked one still fails the server start.
            throw new IllegalStateException("monitor service config error", e);
        }
        QingMonitorBroker broker = QingMonitorBroker.getInstance();
        broker.init();
        // The role is read once here, and both the task filter and the job channel below follow
        // it.
        boolean isLeader = broker.getRole().isLeader();
        logger.info("broker " + broker.getBroker().getBrokerId() + " starts as " + (isLeader ? "leader" : "follower"));
        for (ServiceInfo serviceInfo : MonitorServiceConfigs.getServiceInfos()) {
            // a service marked runInLeader is watched by the leader alone
            if (!isLeader && "true".equals(serviceInfo.getCustomInfo("runInLeader"))) {
                continue;
            }
            MonitorTaskScheduler.startMonitorTask(serviceInfo);
        }
        if (isLeader) {
            jobSocketClient = new JobSocketClient();
            jobSocketClient.start();
        }
    }

    @Override
    public void lifeCycleStopping(LifeCycle event) {
        // Suspending comes first: from then on the scheduled tasks return at once without
        // uploading anything.
        QingMonitorBroker.getInstance().suspend();
        if (null != jobSocketClient) {
            jobSocketClient.stop();
        }
    }
}
