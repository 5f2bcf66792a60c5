/*
 * Stand-in for the Qing calculation/DFS service, which is not to be had here. It registers one
 * MBean with the attributes the broker reads and keeps running; start it with JMX remote on the
 * rmiPort of MonitorServiceConfig.xml. The word tells two stand-ins apart in their JVM display
 * names. Usage: QingServiceStandIn WORD MBEAN_NAME
 * System properties: qing.zk (host:port, default localhost:2181), qing.redis (default
 * localhost:6379), qing.distributeCache (default true), qing.bucketGroups (name=path,...).
 */
package com.dornemex.qing.monitor.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class QingServiceStandIn implements QingServiceMBean {

    private static final long LONG_RUNNING_MILLIS = 2000;

    private final ThreadPoolExecutor calcPool = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.AbortPolicy());
    private final AtomicInteger rejectedCount = new AtomicInteger();
    private final AtomicLong submitCount = new AtomicLong();
    private final AtomicLong succeedCount = new AtomicLong();
    private final Map<Long, Long> runningSince = new ConcurrentHashMap<>();
    private final List<CompositeData> errorTraces = new ArrayList<>();
    private volatile boolean ready;

    public static void main(String[] args) throws Exception {
        QingServiceStandIn service = new QingServiceStandIn();
        ManagementFactory.getPlatformMBeanServer().registerMBean(
                new StandardMBean(service, QingServiceMBean.class), new ObjectName(args[1]));
        service.ready = true;
        System.out.println("Qing service stand-in '" + args[0] + "' serving MBean " + args[1]);
        // bursts of calculation tasks keep the pool busy, and now and then past its queue
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(service::submitBurst, 0, 5, TimeUnit.SECONDS);
        Thread.currentThread().join();
    }

    private void submitBurst() {
        for (int i = 0; i < 10; i++) {
            long taskId = submitCount.incrementAndGet();
            long sleep = 500L * (taskId % 6);
            try {
                calcPool.execute(() -> {
                    runningSince.put(taskId, System.currentTimeMillis());
                    try {
                        Thread.sleep(sleep);
                        succeedCount.incrementAndGet();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        runningSince.remove(taskId);
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                rejectedCount.incrementAndGet();
                recordErrorTrace(taskId);
            }
        }
    }

    private synchronized void recordErrorTrace(long taskId) {
        try {
            long now = System.currentTimeMillis();
            CompositeData tracer = composite("JoinTraceDetailInfo",
                    new String[] {"stepIndex", "result", "rightRowCount", "leftRowCount", "joinType", "leftEntities",
                            "rightEntities", "strategy", "joinCost"},
                    new OpenType<?>[] {SimpleType.INTEGER, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
                            SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.LONG},
                    new Object[] {0, "REJECTED", 0L, 0L, "INNER", "left", "right", "HASH", 0L});
            errorTraces.add(composite("ErrorJoinTrace",
                    new String[] {"joinTaskId", "errHappenTime", "cancelType", "taskBeginTime", "totalWriteCount",
                            "allJoinEntity", "tracers"},
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, SimpleType.STRING, SimpleType.LONG,
                            SimpleType.LONG, ArrayType.getArrayType(SimpleType.STRING), ArrayType.getArrayType(tracer.getCompositeType())},
                    new Object[] {"task-" + taskId, now, "REJECTED", now, 0L, new String[] {"left", "right"},
                            new CompositeData[] {tracer}}));
            // the latest traces only
            if (errorTraces.size() > 10) {
                errorTraces.remove(0);
            }
        } catch (OpenDataException e) {
            e.printStackTrace();
        }
    }

    private static CompositeData composite(String typeName, String[] names, OpenType<?>[] types, Object[] values)
            throws OpenDataException {
        CompositeType type = new CompositeType(typeName, typeName, names, names, types);
        return new CompositeDataSupport(type, names, values);
    }

    /**
     * True when a TCP connection to the host:port of the property opens, and, where a probe is
     * given, its answer starts with the expected text.
     */
    private static boolean answers(String property, String defaultAddress, String probe, String expected) {
        String[] address = System.getProperty(property, defaultAddress).split(":");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 1000);
            if (probe == null) {
                return true;
            }
            socket.setSoTimeout(1000);
            OutputStream out = socket.getOutputStream();
            out.write(probe.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] answer = new byte[expected.length()];
            int read = in.readNBytes(answer, 0, answer.length);
            return new String(answer, 0, read, StandardCharsets.US_ASCII).equals(expected);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isZkLockUsable() {
        return answers("qing.zk", "localhost:2181", "ruok", "imok");
    }

    @Override
    public boolean isServiceReady() {
        return ready;
    }

    @Override
    public boolean isUsingDistributeCache() {
        return Boolean.parseBoolean(System.getProperty("qing.distributeCache", "true"));
    }

    @Override
    public boolean isRedisUsable() {
        return answers("qing.redis", "localhost:6379", "PING\r\n", "+PONG");
    }

    @Override
    public CompositeData[] getQingThreadPoolMonitorInfos() throws OpenDataException {
        long now = System.currentTimeMillis();
        int longRunning = (int) runningSince.values().stream().filter(start -> now - start > LONG_RUNNING_MILLIS).count();
        double useRatio = Math.round(calcPool.getActiveCount() * 10000.0 / calcPool.getMaximumPoolSize()) / 100.0;
        String[] names = {"threadPoolName", "maxPoolSize", "currentActiveCount", "rejectedThreadCount",
                "longRunningThreadCount", "useRatio"};
        return new CompositeData[] {composite("QingThreadPoolMonitorInfo", names,
                new OpenType<?>[] {SimpleType.STRING, SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.INTEGER,
                        SimpleType.INTEGER, SimpleType.DOUBLE},
                new Object[] {"calc-pool", calcPool.getMaximumPoolSize(), calcPool.getActiveCount(), rejectedCount.get(),
                        longRunning, useRatio})};
    }

    /**
     * The configured bucket groups whose folder is not there.
     */
    @Override
    public CompositeData[] getDfsUnMountedBucketGroups() throws OpenDataException {
        List<CompositeData> unmounted = new ArrayList<>();
        String[] names = {"serverIp", "groupName", "mountState", "serverFilePath", "serverNFSFilePath"};
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
        for (String group : System.getProperty("qing.bucketGroups", "group1=/mnt/qing/group1").split(",")) {
            String[] nameAndPath = group.split("=", 2);
            if (!new File(nameAndPath[1]).isDirectory()) {
                unmounted.add(composite("BucketGroup", names, types,
                        new Object[] {"127.0.0.1", nameAndPath[0], "UNMOUNTED", nameAndPath[1], "nfs:" + nameAndPath[1]}));
            }
        }
        return unmounted.toArray(new CompositeData[0]);
    }

    @Override
    public synchronized CompositeData getJoinMonitorInfo() throws OpenDataException {
        CompositeData[] traces = errorTraces.toArray(new CompositeData[0]);
        CompositeType traceType = traces.length > 0 ? traces[0].getCompositeType()
                : new CompositeType("ErrorJoinTrace", "ErrorJoinTrace", new String[] {"joinTaskId"}, new String[] {"joinTaskId"},
                        new OpenType<?>[] {SimpleType.STRING});
        String[] names = {"totalTimeoutTaskSize", "totalInterruptedTaskSize", "currentTaskSize", "currentRetryTaskSize",
                "currentBlockedSize", "currentDelayedSize", "totalSubmitSize", "totalSucceedSize", "errorJoinTraces"};
        return composite("JoinMonitorInfo", names,
                new OpenType<?>[] {SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.LONG,
                        SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, ArrayType.getArrayType(traceType)},
                new Object[] {0L, 0L, calcPool.getActiveCount(), 0, (long) calcPool.getQueue().size(), 0L,
                        submitCount.get(), succeedCount.get(), traces});
    }
}
