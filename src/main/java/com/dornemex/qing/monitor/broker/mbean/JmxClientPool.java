package com.dornemex.qing.monitor.broker.mbean;

import com.dornemex.bos.qing.monitor.common.QingServiceType;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.qing.monitor.broker.common.MonitorServiceConfigs;

import java.util.EnumMap;
import java.util.Map;

/**
 * One JmxClient a service type, made from the configured service of that type.
 */
public class JmxClientPool {
    /**
     * EnumMap is not thread-safe; it is only touched inside the static synchronized method.
     */
    private static Map<QingServiceType, JmxClient> jmxClients = new EnumMap<QingServiceType, JmxClient>(QingServiceType.class);

    /**
     * Null when no service of that type is configured.
     */
    public static synchronized JmxClient getJmxClient(QingServiceType serviceType) {
        JmxClient jmxClient = jmxClients.get(serviceType);
        // A type with no configured service is never cached, so each call scans the configs again.
        if (null == jmxClient) {
            for (ServiceInfo serviceInfo : MonitorServiceConfigs.getServiceInfos()) {
                // The first service of the type wins, and every caller for that type shares its
                // client.
                if (serviceInfo.getServiceType() == serviceType) {
                    jmxClient = new JmxClient(serviceInfo.getServiceIp(), serviceInfo.getCustomInfo("rmiPort"));
                    jmxClients.put(serviceType, jmxClient);
                    break;
                }
            }
        }
        return jmxClient;
    }
}
