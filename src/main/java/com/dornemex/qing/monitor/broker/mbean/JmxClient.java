package com.dornemex.qing.monitor.broker.mbean;

import com.dornemex.bos.qing.monitor.model.MemUsage;
import com.dornemex.bos.qing.monitor.util.CloseUtil;
import com.dornemex.qing.monitor.broker.exception.MBeanCommunicationException;
import com.dornemex.qing.monitor.broker.exception.QMonitorJmxException;

import java.io.IOException;
import java.lang.management.MemoryUsage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JMX connection to a service's RMI connector, kept open between collect runs.
 */
public class JmxClient {
    private static Logger logger = LoggerFactory.getLogger(JmxClient.class);

    private final String jmxUrl;
    private JMXConnector connector;
    /**
     * Volatile so that call() sees a new or cleared connection without taking the lock that
     * connectJmx holds.
     */
    private volatile MBeanServerConnection connection;

    public JmxClient(String ip, String rmiPort) {
        this.jmxUrl = "service:jmx:rmi:///jndi/rmi://" + ip + ":" + rmiPort + "/jmxrmi";
    }

    /**
     * True at once while the current connection still answers; otherwise it is closed and a new
     * one is opened, and the result says whether that worked.
     */
    public synchronized boolean connectJmx() {
        if (null != connection) {
            try {
                // A cheap round trip to test whether the connection is alive. Only an IOException
                // counts as lost.
                connection.getMBeanCount();
                return true;
            } catch (IOException e) {
                logger.warn("jmx connection lost: " + jmxUrl);
            }
        }
        // The old connector is closed and both fields are cleared before reconnecting. If the
        // connect fails, call() then throws "not connected" and never reuses the dead connection.
        CloseUtil.close(connector);
        connector = null;
        connection = null;
        try {
            connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl));
            connection = connector.getMBeanServerConnection();
            return true;
        } catch (IOException e) {
            logger.warn("connect jmx failed: " + jmxUrl + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * No connection, or an IOException on it, gives MBeanCommunicationException; any other JMX
     * failure gives QMonitorJmxException with the JMX exception as its cause.
     */
    public Object getMbeanAttribute(String mbeanName, String attribute) throws QMonitorJmxException {
        return call("read mbean attribute " + mbeanName + "." + attribute,
                current -> current.getAttribute(new ObjectName(mbeanName), attribute));
    }

    private interface JmxCall<T> {
        T call(MBeanServerConnection current) throws IOException, JMException;
    }

    /**
     * Runs one call on the current connection, with the failures mapped as getMbeanAttribute says.
     */
    private <T> T call(String what, JmxCall<T> jmxCall) throws QMonitorJmxException {
        // Read once into a local, so a concurrent connectJmx that clears the field cannot turn
        // into a NullPointerException part way through the call.
        MBeanServerConnection current = connection;
        if (null == current) {
            throw new MBeanCommunicationException("jmx not connected: " + jmxUrl);
        }
        try {
            return jmxCall.call(current);
        } catch (IOException e) {
            throw new MBeanCommunicationException("jmx communication failed: " + jmxUrl, e);
        } catch (JMException e) {
            throw new QMonitorJmxException(what + " failed", e);
        }
    }

    /**
     * Heap from java.lang:type=Memory; old generation and eden from the memory pools whose names
     * say so. A pool that is not found leaves its values at zero.
     */
    public MemUsage getMemUsage() throws QMonitorJmxException {
        MemUsage memUsage = new MemUsage();
        MemoryUsage heap = MemoryUsage.from((CompositeData) getMbeanAttribute("java.lang:type=Memory", "HeapMemoryUsage"));
        memUsage.setHeapMemUsage(usagePercent(heap));
        memUsage.setMaxHeap(heap.getMax());
        Set<ObjectName> pools = call("query memory pools",
                current -> current.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null));
        for (ObjectName pool : pools) {
            // The canonical name sorts its keys, e.g. "java.lang:name=G1 Old Gen,type=MemoryPool";
            // the tests below match anywhere in it.
            String poolName = pool.getCanonicalName();
            // If several pools match, the last one in query order sets the values.
            if (poolName.contains("Old Gen") || poolName.contains("Tenured")) {
                MemoryUsage old = MemoryUsage.from((CompositeData) getMbeanAttribute(poolName, "Usage"));
                memUsage.setOldMemUsage(usagePercent(old));
                memUsage.setOldUsed(old.getUsed());
            } else if (poolName.contains("Eden")) {
                MemoryUsage eden = MemoryUsage.from((CompositeData) getMbeanAttribute(poolName, "Usage"));
                memUsage.setEdenMemUsage(usagePercent(eden));
                memUsage.setEdenUsed(eden.getUsed());
            }
        }
        return memUsage;
    }

    /**
     * Used against max as a percentage with two decimals, or against committed where there is no
     * max (as for G1's eden).
     */
    private static double usagePercent(MemoryUsage usage) {
        // A max of -1 means undefined. Example: used 300, max 900 gives 33.33; used 300, max -1,
        // committed 600 gives 50.00.
        long limit = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
        // With neither limit known the result is 0 rather than a division by zero.
        if (limit <= 0) {
            return 0;
        }
        return new BigDecimal(usage.getUsed() * 100.0 / limit).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
