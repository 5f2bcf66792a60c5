/*
 * Checks what the broker started by BrokerTestEnv uploads to the master for each watched service.
 * awaitUpload polls the collected uploads for one that matches a predicate, within the given
 * milliseconds, and dimension reads a single dimension value from a scene. The calc, DFS and
 * ZooKeeper services are watched over JMX and Redis by PING. Other tests post to the broker's REST
 * paths for out-of-memory notices and follower data, inspect the uploader threads, and set the
 * leader or follower role through system properties on the shared broker singleton.
 */
package com.dornemex.qing.monitor.broker;

import static com.dornemex.qing.monitor.broker.BrokerTestEnv.awaitUpload;
import static com.dornemex.qing.monitor.broker.BrokerTestEnv.dimension;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.bos.qing.monitor.common.QingServiceType;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.dornemex.bos.qing.monitor.util.JsonUtil;
import com.dornemex.qing.monitor.broker.common.http.BrokerHttpClient;
import com.dornemex.qing.monitor.broker.common.http.BrokerHttpEntity;
import com.dornemex.qing.monitor.broker.common.http.ErrorHttpResponseException;
import com.dornemex.qing.monitor.broker.common.model.BrokerRole;
import com.dornemex.qing.monitor.broker.task.RedisMonitorDataCollectTask;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitoring jobs of the broker the tests start: what reaches the master for each service.
 */
public class BrokerMonitorTest {
    /**
     * The PID of this test JVM, which the out-of-memory test sends as the process id of the
     * watched calc service.
     */
    private static final String PID = String.valueOf(ManagementFactory.getRuntimeMXBean().getPid());

    @BeforeClass
    public static void startBroker() throws Exception {
        BrokerTestEnv.start();
    }

    private static boolean from(MonitorData data, QingServiceType type) {
        return data.getServiceType() == type;
    }

    private static boolean hasScene(MonitorData data, MonitorSceneType type) {
        return Arrays.stream(data.getData()).anyMatch(scene -> scene.getSceneType() == type);
    }

    @Test
    public void calcServiceIsMonitoredOverJmxWithCpuSamples() throws Exception {
        // Waiting for a CALC_JOIN scene makes sure the calc-specific scenes are in the upload
        // being checked.
        MonitorData data = awaitUpload(d -> from(d, QingServiceType.CALCULATE) && hasScene(d, MonitorSceneType.CALC_JOIN), 20000);
        assertEquals("RUNNING", dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.SERVICE_RUNNING_STATUS));
        assertEquals("USABLE", dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.SERVICE_JMX_STATUS));
        assertEquals("CONNECTED", dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.ZK_CLIENT_STATUS));
        // The calc service's ZooKeeper client is expected to be connected and its Redis client
        // disconnected.
        assertEquals("DISCONNECTED", dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.REDIS_CLIENT_STATUS));
        assertTrue(dimension(data, MonitorSceneType.MEMORY, DimensionType.MEMORY_HEAP_MAX) instanceof Number);
        assertEquals("calc-pool", dimension(data, MonitorSceneType.CALC_THREAD_POOL, DimensionType.THREAD_POOL_NAME));
        assertEquals("UNMOUNTED", dimension(data, MonitorSceneType.BUCKET_GROUP_STATE, DimensionType.BUCKET_GROUP_MOUNT_STATE));
        assertEquals(10, dimension(data, MonitorSceneType.CALC_JOIN, DimensionType.JOIN_TOTAL_SUBMIT_COUNT));
        assertTrue(dimension(data, MonitorSceneType.CALC_JOIN, DimensionType.JOIN_ERROR_DETAIL).toString().contains("join-1"));
        // The brokerId is this broker's ip and port, and the cluster name comes from the test
        // environment.
        assertEquals("127.0.0.1:18089", data.getBrokerId());
        assertEquals("test-cluster", data.getClusterName());
        // The master is expected to have received the uploads as the user "monitor".
        assertEquals("monitor", BrokerTestEnv.uploadUser);
        // top samples every 3 s: they reach a later upload, each scene with its sample's time
        MonitorData withCpu = awaitUpload(d -> from(d, QingServiceType.CALCULATE) && hasScene(d, MonitorSceneType.CPU), 20000);
        SceneData cpu = Arrays.stream(withCpu.getData()).filter(s -> s.getSceneType() == MonitorSceneType.CPU).findFirst().get();
        assertTrue(cpu.getDimensionDatas().get(DimensionType.CPU_USE_RATIO) instanceof Number);
        assertTrue(cpu.getCreateTime() < withCpu.getData()[0].getCreateTime());
    }

    @Test
    public void dfsAndZookeeperAreMonitoredWithoutCalcScenes() throws Exception {
        // The same checks run for both types, and each gets its own 20 s wait.
        for (QingServiceType type : new QingServiceType[] {QingServiceType.DFS, QingServiceType.ZOOKEEPER}) {
            MonitorData data = awaitUpload(d -> from(d, type) && hasScene(d, MonitorSceneType.MEMORY), 20000);
            assertEquals("USABLE", dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.SERVICE_JMX_STATUS));
            // These services got no out-of-memory notice, so MEMORY_OUT is false for them.
            assertEquals(false, dimension(data, MonitorSceneType.MEMORY, DimensionType.MEMORY_OUT));
            assertFalse(hasScene(data, MonitorSceneType.CALC_THREAD_POOL) || hasScene(data, MonitorSceneType.CALC_JOIN));
            // Null here means the dimension is absent: only the calc service reports its ZooKeeper
            // client.
            assertNull(dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.ZK_CLIENT_STATUS));
        }
    }

    /**
     * Matches a Redis upload from the given service ip that carries the given running status.
     */
    private static boolean redisStatus(MonitorData data, String serviceIp, String status) {
        return from(data, QingServiceType.REDIS) && serviceIp.equals(data.getFromServiceIp())
                && status.equals(dimension(data, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.SERVICE_RUNNING_STATUS));
    }

    /**
     * Builds a task outside the scheduler so that the test can run it on demand. With mode null
     * the ping goes straight to serviceIp:port, and mastername is read only in sentinel mode.
     */
    private static RedisMonitorDataCollectTask redisTask(String serviceIp, String port, String mode, String mastername) {
        ServiceInfo redis = new ServiceInfo();
        redis.setServiceType(QingServiceType.REDIS);
        redis.setServiceIp(serviceIp);
        redis.addCustomInfo("port", port);
        redis.addCustomInfo("mode", mode);
        redis.addCustomInfo("mastername", mastername);
        return new RedisMonitorDataCollectTask(redis);
    }

    @Test
    public void redisIsRunningOnPongDirectlyOrThroughItsSentinel() throws Exception {
        // The test is skipped, not failed, when the environment could not start redis-server.
        Assume.assumeTrue("redis-server is not installed", BrokerTestEnv.redisStarted);
        awaitUpload(d -> redisStatus(d, "127.0.0.1", "RUNNING"), 20000);
        redisTask("127.0.0.9", "16380", null, null).run();
        awaitUpload(d -> redisStatus(d, "127.0.0.9", "STOPPED"), 10000);
        File sentinelConf = new File("target/sentinel-test.conf");
        // The sentinel listens on 16381 and names mymaster at 16379 and downmaster at 16380. The
        // test starts no server on 16380.
        Files.write(sentinelConf.toPath(), "port 16381\nsentinel monitor mymaster 127.0.0.1 16379 1\nsentinel monitor downmaster 127.0.0.1 16380 1\n".getBytes(StandardCharsets.UTF_8));
        Process sentinel = new ProcessBuilder("redis-server", sentinelConf.getPath(), "--sentinel")
                .redirectErrorStream(true).redirectOutput(new File("target/sentinel-test.log")).start();
        try {
            // the sentinel answers PING itself: only the master it names tells the two apart
            RedisMonitorDataCollectTask viaSentinel = redisTask("localhost", "16381", "sentinel", "mymaster");
            // run is repeated inside the poll because the sentinel process may not be listening
            // yet when the first attempts are made.
            BrokerTestEnv.await(() -> {
                viaSentinel.run();
                return BrokerTestEnv.uploads.stream().anyMatch(d -> redisStatus(d, "localhost", "RUNNING"));
            }, 10000);
            // Whatever happens with downmaster, the result is STOPPED. The distinct service ip
            // keeps this upload apart from the RUNNING one above.
            redisTask("127.0.0.8", "16381", "sentinel", "downmaster").run();
            awaitUpload(d -> redisStatus(d, "127.0.0.8", "STOPPED"), 10000);
        } finally {
            // Destroyed in the finally block so that the sentinel process does not outlive a
            // failed assertion.
            sentinel.destroy();
        }
    }

    @Test
    public void outOfMemoryNoticeMarksTheNextMemoryScene() throws Exception {
        // Waits first for a MEMORY scene, so that JMX collection is already running before the
        // notice is sent.
        awaitUpload(d -> from(d, QingServiceType.CALCULATE) && hasScene(d, MonitorSceneType.MEMORY), 20000);
        OutOfMemoryProcessor.main(new String[] {PID});
        awaitUpload(d -> from(d, QingServiceType.CALCULATE)
                && Boolean.TRUE.equals(dimension(d, MonitorSceneType.MEMORY, DimensionType.MEMORY_OUT)), 10000);
        try {
            // A process id of no watched service: outOfMemory answers 404, and postData raises
            // that as ErrorHttpResponseException.
            new BrokerHttpClient().postData("http://localhost:18089/qing/monitor/broker/outofmemory",
                    new BrokerHttpEntity().setContent("999999999").setContentType(ContentType.TEXT_PLAIN));
            fail("an unknown process id is refused");
        } catch (ErrorHttpResponseException e) {
            assertEquals(404, e.getErrorResponseCode());
        }
    }

    @Test
    public void uploaderThreadsKeepNoFinishedJvmAlive() throws Exception {
        // Any upload at all shows that the uploader threads have started.
        awaitUpload(d -> true, 20000);
        // the monitor data and the job result file uploaders wait on their queues for good
        List<Thread> uploaders = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(
                        frame -> frame.getClassName().endsWith("Uploader") && frame.getMethodName().equals("run")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // Exactly the two queue uploaders run, and both are daemon threads, so neither keeps the
        // JVM alive after the tests.
        assertEquals(2, uploaders.size());
        assertTrue(uploaders.stream().allMatch(Thread::isDaemon));
    }

    @Test
    public void followerDataIsPassedOnToTheMaster() throws Exception {
        MonitorData data = new MonitorData();
        data.setBrokerId("127.0.0.7:18089");
        data.setServiceType(QingServiceType.DFS);
        SceneData status = new SceneData();
        status.setSceneType(MonitorSceneType.SERVICE_BASE_STATUS);
        status.addDimensionData(DimensionType.SERVICE_RUNNING_STATUS, "STOPPED");
        data.setData(new SceneData[] {status});
        // as a follower's uploadData sends it to the leader
        new BrokerHttpClient().postData("http://localhost:18089/qing/monitor/broker/dataupload",
                new BrokerHttpEntity().setContent(JsonUtil.toJson(data)).setUseAuth(true));
        MonitorData passed = awaitUpload(d -> "127.0.0.7:18089".equals(d.getBrokerId()), 10000);
        assertEquals("STOPPED", dimension(passed, MonitorSceneType.SERVICE_BASE_STATUS, DimensionType.SERVICE_RUNNING_STATUS));
    }

    @Test
    public void brokerLeadsWhenLeaderIpIsBlankOrItsOwn() {
        // init re-reads Leader.Ip and Http.Port into the shared singleton, so the finally block
        // restores both and calls init again for the other tests.
        QingMonitorBroker broker = QingMonitorBroker.getInstance();
        String port = System.getProperty("Http.Port");
        try {
            // a closed port, so that no upload in between reaches a broker
            System.setProperty("Http.Port", "18099");
            // Another address as Leader.Ip makes this broker a follower, whose remote URL is built
            // from that ip and Http.Port.
            System.setProperty("Leader.Ip", "127.0.0.2");
            broker.init();
            assertFalse(broker.getRole().isLeader());
            assertEquals("http://127.0.0.2:18099/qing/monitor", broker.getRole().getRemoteHttpUrl());
            assertEquals(Arrays.asList("broker", "dataupload"), Arrays.asList(broker.getRole().getDataUploadPath()));
            System.setProperty("Leader.Ip", "127.0.0.1");
            broker.init();
            assertTrue(broker.getRole().isLeader());
        } finally {
            System.setProperty("Http.Port", port);
            // A blank Leader.Ip also makes it lead, and the leader's remote URL points to a
            // different host, port and base path than a follower's.
            System.setProperty("Leader.Ip", "");
            broker.init();
        }
        assertEquals(BrokerRole.LEADER, broker.getRole());
        assertEquals("http://localhost:18080/qing/rest", broker.getRole().getRemoteHttpUrl());
    }
}
