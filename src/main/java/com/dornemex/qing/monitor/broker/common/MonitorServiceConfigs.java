/*
 * Loads the monitored services from MonitorServiceConfig.xml on the classpath into a static list
 * that the rest of the broker reads. initOnStart parses each child of the root element into a
 * ServiceInfo, checks the attributes its service type requires, and appends it to the list.
 * getServiceInfos and getServiceInfoByProcessId only read that list, so they see nothing until
 * initOnStart has run. A missing file, an empty root and missing required attributes are reported
 * as ServiceConfigException.
 */
package com.dornemex.qing.monitor.broker.common;

import com.dornemex.bos.qing.monitor.common.QingServiceType;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.qing.monitor.broker.exception.ServiceConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.StringUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 监控的服务配置信息
 *
 *
 */
public class MonitorServiceConfigs {
    /**
     * Shared by all callers and never cleared, so a second initOnStart call appends a second copy
     * of every service.
     */
    private static List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();

    public static void initOnStart() throws ServiceConfigException {
        InputStream inStream = MonitorServiceConfigs.class.getResourceAsStream(
                "/MonitorServiceConfig.xml");
        // getResourceAsStream returns null when the resource is absent, which leads to the final
        // else branch.
        if (null != inStream) {
            try {
                SAXBuilder builder = new SAXBuilder();
                // 禁止解析外部实体和外部DTD
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = builder.build(inStream);
                Element root = document.getRootElement();
                List<Element> children = root.getChildren();
                if (null == children || children.isEmpty()) {
                    throw new ServiceConfigException(
                            "no service configuration value found");
                }
                for (Element element : children) {
                    String serviceType = element.getAttributeValue("type");
                    // valueOf throws IllegalArgumentException for a type not in the enum and
                    // NullPointerException when the type attribute is missing; neither is caught
                    // below, so both propagate as they are rather than as ServiceConfigException.
                    QingServiceType type = QingServiceType.valueOf(serviceType);
                    ServiceInfo serviceInfo = new ServiceInfo();
                    serviceInfo.setServiceType(type);
                    // 配置文件中可通过ip指定服务的ip，如果ip为空默认取本机的ip
                    String ip = element.getAttributeValue("ip");
                    if (!StringUtil.isBlank(ip)) {
                        serviceInfo.setServiceIp(ip);
                    } else {
                        setLocalHostAsServiceIp(serviceInfo);
                    }
                    String product = element.getAttributeValue("product");
                    // The product attribute is stored even when it is absent, as a null value.
                    serviceInfo.addCustomInfo("product",product);
                    switch (type) {
                        // CALCULATE and DFS services need mbean, rmiPort and mainClass; mbean and
                        // rmiPort are rejected when blank, while mainClass is rejected only when
                        // null or empty, so a whitespace-only mainClass passes.
                        case CALCULATE:
                        case DFS:
                            String mbeanName = element.getAttributeValue("mbean");
                            if (StringUtil.isBlank(mbeanName)) {
                                throw new ServiceConfigException(
                                        "qing service config mbean name does not exist"
                                );
                            }
                            serviceInfo.addCustomInfo("mbean", mbeanName);
                            String rmiPort =
                                    element.getAttributeValue("rmiPort");
                            if (StringUtil.isBlank(rmiPort)) {
                                throw new ServiceConfigException(
                                        "qing service config jmx rmi port  does not exist");
                            }
                            serviceInfo.addCustomInfo("rmiPort", rmiPort);
                            String mainClass = element.getAttributeValue(
                                    "mainClass"
                            );
                            if (mainClass == null || mainClass.isEmpty()) {
                                throw new ServiceConfigException(
                                        "service mainClass is empty");
                            }
                            serviceInfo.addCustomInfo("mainClass", mainClass);
                            break;
                        // ZooKeeper entries need rmiPort, mainClass and zkCount; zkCount is stored
                        // as text and is not parsed here.
                        case ZOOKEEPER:
                            String zkRmiPort =
                                    element.getAttributeValue("rmiPort");
                            if (StringUtil.isBlank(zkRmiPort)) {
                                throw new ServiceConfigException(
                                        "qing service config jmx rmi port  does not exist");
                            }
                            serviceInfo.addCustomInfo("rmiPort", zkRmiPort);
                            String zkMainClass = element.getAttributeValue(
                                    "mainClass"
                            );
                            if (zkMainClass == null || zkMainClass.isEmpty()) {
                                throw new ServiceConfigException(
                                        "service mainClass is empty");
                            }
                            serviceInfo.addCustomInfo("mainClass", zkMainClass);
                            String zkCount = element.getAttributeValue("zkCount");
                            if (zkCount == null || zkCount.isEmpty()) {
                                throw new ServiceConfigException(
                                        "zk count is empty");
                            }
                            serviceInfo.addCustomInfo("zkCount", zkCount);
                            break;
                        case REDIS:
                            String port =
                                    element.getAttributeValue("port");
                            String mode=element.getAttributeValue("mode");
                            // The port may be left out only in sentinel mode; pwd, mode and
                            // mastername are stored as given, possibly null.
                            if (StringUtil.isBlank(port)&& !"sentinel".equals(mode)) {
                                throw new ServiceConfigException(
                                        "redis port does not exist");
                            }
                            serviceInfo.addCustomInfo("port",port);
                            String pwd=element.getAttributeValue("pwd");
                            serviceInfo.addCustomInfo("pwd",pwd);
                            serviceInfo.addCustomInfo("mode", mode);
                            String mastername=element.getAttributeValue("mastername");
                            serviceInfo.addCustomInfo("mastername", mastername);
                            break;
                        // Other service types carry only the type, ip, product and runInLeader
                        // values.
                        default:
                            break;
                    }
                    String needRunInLeader=element.getAttributeValue("runInLeader");
                    serviceInfo.addCustomInfo("runInLeader",needRunInLeader);
                    // An exception on a later element leaves the services already appended here in
                    // the list.
                    serviceInfos.add(serviceInfo);
                }
            } catch (JDOMException | IOException |
                    NumberFormatException e) {
                // Parse and read failures are wrapped together with their original cause.
                throw new ServiceConfigException(
                        "monitor service config file not invalid", e);
            } finally {
                // The stream is closed whether parsing succeeded or threw; a failure to close is
                // only printed.
                if (null != inStream) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw new ServiceConfigException("service config file not found");
        }
    }

    private static void setLocalHostAsServiceIp(ServiceInfo serviceInfo) {
        serviceInfo.setServiceIp(getLocalIp());
    }

    public static String getLocalIp() {
        try {
            String localIp = Inet4Address.getLocalHost().getHostAddress();
            if ("127.0.0.1".equals(localIp)) {
                localIp = System.getProperty("IP");
            }
            // A missing or empty IP property makes the lookup fail with a RuntimeException, as
            // does a host name that cannot be resolved.
            if (localIp == null || localIp.isEmpty()) {
                throw new RuntimeException(
                        "local ip can not be null or empty");
            }
            return localIp;
        } catch (UnknownHostException e) {
            throw new RuntimeException("read local ip error", e);
        }
    }

    /**
     * Returns the live list, so changes made by one caller are seen by every other reader.
     */
    public static List<ServiceInfo> getServiceInfos() {
        return serviceInfos;
    }

    /**
     * Scans linearly and returns the first service whose runtime process id equals the argument,
     * or null when none does; the argument must not be null, since equals is called on it.
     */
    public static ServiceInfo getServiceInfoByProcessId(String processId){
        for(ServiceInfo serviceInfo:serviceInfos){
            if(processId.equals(serviceInfo.getRuntimeInfo().getProcessId())){
                return serviceInfo;
            }
        }
        return null;
    }

}
