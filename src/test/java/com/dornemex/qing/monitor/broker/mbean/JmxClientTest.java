/*
 * Runs JmxClient against JMX connector servers in this JVM. A lost or missing connection has to
 * come as MBeanCommunicationException, connectJmx has to succeed again once the server is back,
 * and a missing attribute has to come as QMonitorJmxException instead. The first test uses its own
 * registry on 19012 so that it can stop and restart its server without touching the shared one on
 * 19011.
 */
package com.dornemex.qing.monitor.broker.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.bos.qing.monitor.model.MemUsage;
import com.dornemex.qing.monitor.broker.BrokerTestEnv;
import com.dornemex.qing.monitor.broker.exception.MBeanCommunicationException;
import com.dornemex.qing.monitor.broker.exception.QMonitorJmxException;

import java.rmi.registry.LocateRegistry;

import javax.management.AttributeNotFoundException;
import javax.management.remote.JMXConnectorServer;

import org.junit.Test;

/**
 * The JMX rules the collect tasks rest on, against an MBean server the test opens on loopback.
 */
public class JmxClientTest {

    @Test
    public void clientReconnectsAfterTheServiceComesBack() throws Exception {
        // The registry stays for the whole JVM; only the connector server is stopped and started
        // again.
        LocateRegistry.createRegistry(19012);
        JMXConnectorServer server = BrokerTestEnv.startJmx(19012);
        JmxClient client = new JmxClient("127.0.0.1", "19012");
        try {
            // Before connectJmx, a read fails as a communication failure.
            client.getMbeanAttribute("java.lang:type=Runtime", "Uptime");
            fail("no connection yet");
        } catch (MBeanCommunicationException expected) {
        }
        assertTrue(client.connectJmx());
        // Calling it again while connected still gives true.
        assertTrue(client.connectJmx());
        MemUsage memUsage = client.getMemUsage();
        assertTrue(memUsage.getMaxHeap() > 0 && memUsage.getHeapMemUsage() > 0 && memUsage.getEdenUsed() >= 0);
        server.stop();
        try {
            client.getMbeanAttribute("java.lang:type=Runtime", "Uptime");
            fail("the service is gone");
        } catch (MBeanCommunicationException expected) {
        }
        // With the server stopped, reconnecting gives false and does not throw.
        assertFalse(client.connectJmx());
        // A new server on the same URL; the same client object must reach it again after one
        // connectJmx.
        server = BrokerTestEnv.startJmx(19012);
        try {
            assertTrue(client.connectJmx());
            assertTrue(client.getMbeanAttribute("java.lang:type=Runtime", "Uptime") instanceof Long);
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingAttributeIsNotACommunicationFailure() throws Exception {
        BrokerTestEnv.start();
        JmxClient client = new JmxClient("127.0.0.1", "19011");
        assertTrue(client.connectJmx());
        try {
            // DfsMountGroupCount is not an attribute of TestQingServiceMBean, so the server's
            // AttributeNotFoundException must arrive as the cause.
            client.getMbeanAttribute(BrokerTestEnv.MBEAN, "DfsMountGroupCount");
            fail("the attribute is missing");
        } catch (MBeanCommunicationException e) {
            fail("a missing attribute is no communication failure");
        } catch (QMonitorJmxException e) {
            assertEquals(AttributeNotFoundException.class, e.getCause().getClass());
        }
    }
}
