/*
 * Finds a local JVM through the Attach API's VirtualMachine.list(), matching a class name as a
 * substring of each display name. refreshServiceInfo updates the service's runtime record. A match
 * stores the pid and sets RUNNING. No match sets STOPPED only once the last known pid has no /proc
 * entry. getProcessId runs the same search.
 */
package com.dornemex.qing.monitor.broker.util;

import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.ServiceRuntime;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.util.List;

public class ServiceVirtualMachineHelper {

    public static void refreshServiceInfo(ServiceInfo currentServiceInfo) {
        List<VirtualMachineDescriptor> vmList = VirtualMachine.list();
        String processId = null;
        for (VirtualMachineDescriptor machine : vmList) {
            // The first listed descriptor whose display name contains this class name wins.
            String mainClass = currentServiceInfo.getCustomInfo("mainClass");
            if (machine.displayName().contains(mainClass)) {
                processId = machine.id();
                break;
            }
        }

        ServiceRuntime runtimeInfo = currentServiceInfo.getRuntimeInfo();
        if (processId != null) {
            // A different pid means a new process, so the earlier out-of-memory flag no longer
            // applies.
            boolean isNewProcess = !processId.equals(runtimeInfo.getProcessId());
            if (isNewProcess) {
                runtimeInfo.setOutOfMemory(false);
            }
            runtimeInfo.setProcessId(processId);
            runtimeInfo.setServiceStatus(ServiceStatus.RUNNING);
        } else {
            if (runtimeInfo.getServiceStatus() == ServiceStatus.STOPPED) {
                //如果之前为停止状态，不用再去判断是否异常停止。
                return;
            }

            // While the old pid's /proc directory still exists, status and pid are left unchanged.
            File procPidDir = new File(File.separator + "proc" + File.separator + runtimeInfo.getProcessId());
            if (!procPidDir.exists()) {
                runtimeInfo.setServiceStatus(ServiceStatus.STOPPED);
                // After this reset, the next match always counts as a new process.
                runtimeInfo.setProcessId("");
            }
        }
    }

    public static String getProcessId(String bootClass) {
        List<VirtualMachineDescriptor> vmList = VirtualMachine.list();
        for (VirtualMachineDescriptor machine : vmList) {
            if (machine.displayName().contains(bootClass)) {
                return machine.id();
            }
        }
        // Returns an empty string, not null, when nothing matches.
        return "";
    }
}
