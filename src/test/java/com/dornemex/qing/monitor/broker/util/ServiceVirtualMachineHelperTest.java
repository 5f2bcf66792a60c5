/*
 * One test refreshes a ServiceInfo whose mainClass picks the process. A name that matches nothing,
 * together with a recorded pid that is not alive, must give STOPPED and an empty pid. "surefire",
 * which matches the JVM running these tests under Maven Surefire, must then give RUNNING, this
 * JVM's pid and a cleared out-of-memory flag.
 */
package com.dornemex.qing.monitor.broker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.ServiceRuntime;

import java.lang.management.ManagementFactory;

import org.junit.Test;

/**
 * How a service's process is found, lost and found again.
 */
public class ServiceVirtualMachineHelperTest {

    @Test
    public void goneProcessStopsTheServiceAndANewOneClearsOutOfMemory() {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.addCustomInfo("mainClass", "no-such-main-class");
        ServiceRuntime runtime = serviceInfo.getRuntimeInfo();
        runtime.setServiceStatus(ServiceStatus.RUNNING);
        runtime.setProcessId("999999999");
        // This flag is not checked after the first refresh; only finding a process again is
        // expected to clear it.
        runtime.setOutOfMemory(true);
        ServiceVirtualMachineHelper.refreshServiceInfo(serviceInfo);
        assertEquals(ServiceStatus.STOPPED, runtime.getServiceStatus());
        assertEquals("", runtime.getProcessId());

        serviceInfo.addCustomInfo("mainClass", "surefire");
        ServiceVirtualMachineHelper.refreshServiceInfo(serviceInfo);
        assertEquals(ServiceStatus.RUNNING, runtime.getServiceStatus());
        assertEquals(String.valueOf(ManagementFactory.getRuntimeMXBean().getPid()), runtime.getProcessId());
        assertFalse(runtime.isOutOfMemory());
    }
}
