/*
 * Part of the stand-in for the Qing calculation/DFS service: the attributes of its MBean that the
 * broker reads.
 */
package com.dornemex.qing.monitor.stub;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface QingServiceMBean {
    boolean isZkLockUsable();

    boolean isServiceReady();

    boolean isUsingDistributeCache();

    boolean isRedisUsable();

    CompositeData[] getQingThreadPoolMonitorInfos() throws OpenDataException;

    CompositeData[] getDfsUnMountedBucketGroups() throws OpenDataException;

    CompositeData getJoinMonitorInfo() throws OpenDataException;
}
