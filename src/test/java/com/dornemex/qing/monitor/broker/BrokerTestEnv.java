/*
 * Starts, once per JVM, the peers that the broker under test connects to, and keeps what they
 * receive in static fields that the tests read. start() brings these up in order: a Jetty server
 * on port 18080 under /qing, an RMI registry with a JMX connector on 19011 that exports the
 * platform MBean server holding TestQingService, and a redis-server on 16379 when one can be
 * launched. It then runs BrokerBootStrap.main on a daemon thread and waits until the broker opens
 * the job channel. Tests then drive the broker with sendJob, which pairs each request with the
 * next message on channelReplies, and watch uploads with awaitUpload. composite builds the
 * open-type values that the MBean returns.
 */
package com.dornemex.qing.monitor.broker;

import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.bos.qing.monitor.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * What the broker under test talks to, started once a JVM: a master that records what it gets, the
 * test JVM's own MBeans over JMX on loopback as the calc, DFS and ZooKeeper service, a redis-server,
 * and then the broker itself through BrokerBootStrap, as the test resources configure it.
 */
public class BrokerTestEnv {
    /**
     * The ObjectName that TestQingService is registered under; tests that read attributes over JMX
     * use the same name.
     */
    public static final String MBEAN = "com.dornemex.qing:type=TestQingService";
    /**
     * Every MonitorData posted to the upload endpoint, in arrival order. Servlet threads append to
     * it while tests stream over it. Nothing clears it, so uploads build up across all tests in
     * one JVM.
     */
    static final List<MonitorData> uploads = new CopyOnWriteArrayList<>();
    /**
     * The user name from the latest upload's Basic header; each upload overwrites it.
     */
    static volatile String uploadUser;
    static final List<String> jobFiles = new CopyOnWriteArrayList<>();
    /**
     * Counts every post to the job file endpoint, including those answered with a non-200 status,
     * so repeated attempts show up here but not in jobFiles.
     */
    static final AtomicInteger jobFileAttempts = new AtomicInteger();
    /**
     * The status that the job file endpoint answers with; a test can set it to, for example, 500
     * to have every post refused and left out of jobFiles.
     */
    static volatile int jobFileStatus = 200;
    /**
     * Messages the broker sends on the job channel, oldest first; sendJob takes the head as the
     * reply to the request it just sent, so a message left unread would be paired with the next
     * request.
     */
    static final BlockingQueue<String> channelReplies = new LinkedBlockingQueue<>();
    /**
     * The last session opened to the job channel; it stays null until the broker connects, which
     * start waits for.
     */
    static volatile Session channel;
    /**
     * True only when the redis-server process could be launched, which does not mean it already
     * accepts connections.
     */
    static boolean redisStarted;
    /**
     * Set before anything starts, so repeated calls from several test classes return at once, and
     * a start that fails midway is not tried again.
     */
    private static boolean started;

    /**
     * Management interface for StandardMBean: each getter becomes a read-only attribute named
     * without its is/get prefix, such as ZkLockUsable or QingThreadPoolMonitorInfos.
     */
    public interface TestQingServiceMBean {
        boolean isZkLockUsable();

        boolean isServiceReady();

        boolean isUsingDistributeCache();

        boolean isRedisUsable();

        CompositeData[] getQingThreadPoolMonitorInfos() throws OpenDataException;

        CompositeData[] getDfsUnMountedBucketGroups() throws OpenDataException;

        CompositeData getJoinMonitorInfo() throws OpenDataException;
    }

    /**
     * The order matters: the master is up before the broker uploads or connects, the registry
     * exists before the connector binds into it, and the MBean is registered before the broker
     * starts collecting. A port already in use makes this throw, and the broker thread is never
     * started.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        startMaster();
        // The connector's jndi URL binds it in this registry under jmxrmi, so the registry has to
        // exist before startJmx runs.
        LocateRegistry.createRegistry(19011);
        startJmx(19011);
        // The MBean goes on the same platform server that the connector exports, so remote clients
        // at 19011 see it; registering the name a second time would throw, which the started flag
        // prevents.
        ManagementFactory.getPlatformMBeanServer().registerMBean(
                new StandardMBean(new TestQingService(), TestQingServiceMBean.class), new ObjectName(MBEAN));
        redisStarted = startRedis();
        // The broker runs on its own thread so that start can return, and that thread is a daemon
        // so it does not keep the JVM alive after the tests; an interrupt ends the thread with its
        // flag restored.
        Thread broker = new Thread(() -> {
            try {
                BrokerBootStrap.main(new String[0]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "broker-main");
        broker.setDaemon(true);
        broker.start();
        // The broker connecting to the job channel is taken as the sign that it is up; after 30
        // seconds without it, start fails with an AssertionError.
        await(() -> channel != null, 30000);
    }

    public static JMXConnectorServer startJmx(int port) throws IOException {
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null,
                ManagementFactory.getPlatformMBeanServer());
        server.start();
        return server;
    }

    private static boolean startRedis() {
        try {
            // An empty --save and appendonly off keep Redis from writing data files; output goes
            // to target/redis-test.log, so the target directory must exist.
            Process redis = new ProcessBuilder("redis-server", "--port", "16379", "--save", "", "--appendonly", "no")
                    .redirectErrorStream(true).redirectOutput(new File("target/redis-test.log")).start();
            // Kills the child Redis when the JVM exits; an IOException from start, such as no
            // redis-server on the PATH, gives false instead.
            Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void startMaster() throws Exception {
        // Only the server's start is awaited; the server is not kept, so it runs until the JVM
        // exits.
        Server server = new Server(18080);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/qing");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Skips the 6 characters of "Basic " and Base64-decodes the rest. A request
                // without an Authorization header fails here and is neither counted nor recorded.
                String auth = new String(Base64.getDecoder().decode(req.getHeader("Authorization").substring(6)), StandardCharsets.UTF_8);
                // The user is the text before the first colon, so "alice:secret" gives "alice".
                uploadUser = auth.split(":")[0];
                // The whole body is parsed as one MonitorData; the response keeps the servlet
                // default status of 200.
                uploads.add(JsonUtil.fromJson(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8), MonitorData.class));
            }
        }), "/rest/master/dataupload");
        ServletHolder fileHolder = new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
                // Counted before the status check, so refused attempts are included too.
                jobFileAttempts.incrementAndGet();
                if (jobFileStatus == 200) {
                    // getPart works only because of the multipart config set on this holder below;
                    // the last field is the byte size of the "file" part.
                    jobFiles.add(req.getParameter("jobId") + " " + req.getParameter("brokerIp") + " " + req.getPart("file").getSize());
                }
                resp.setStatus(jobFileStatus);
            }
        });
        // Gives the servlet a multipart config that spools parts to the system temp directory;
        // without it, Jetty refuses to parse multipart parts.
        fileHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        ctx.addServlet(fileHolder, "/rest/master/jobfile");
        ctx.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // Jetty creates a new MasterChannel for each connection, and every instance writes
                // the same static fields.
                factory.register(MasterChannel.class);
            }
        }), "/job-channel");
        server.setHandler(ctx);
        server.start();
    }

    @WebSocket
    public static class MasterChannel {
        @OnWebSocketConnect
        public void onConnect(Session session) {
            // With more than one broker connected, channel points at the one that connected last.
            channel = session;
        }

        @OnWebSocketMessage
        public void onMessage(String msg) {
            channelReplies.add(msg);
        }
    }

    /**
     * Sends a request on the job channel as the master does and waits for the broker's reply.
     */
    static BrokerJobActionMsg sendJob(JobRequest request) throws Exception {
        // Sends the request as JSON and blocks for up to 30 seconds for the next message. If none
        // comes, poll yields null and that null is passed to fromJson unchanged. Must only be
        // called after start has seen a channel.
        channel.getRemote().sendString(JsonUtil.toJson(request));
        String reply = channelReplies.poll(30, TimeUnit.SECONDS);
        return JsonUtil.fromJson(reply, BrokerJobActionMsg.class);
    }

    /**
     * Checks the condition first and returns at once if it already holds; otherwise it rechecks
     * every 100 ms. A failure comes as an AssertionError, so it reads as a test failure, and can
     * come up to about 100 ms after the deadline.
     */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    /**
     * The first upload the master got, or gets within the time, that matches.
     */
    static MonitorData awaitUpload(Predicate<MonitorData> match, long millis) throws InterruptedException {
        // The match may be an upload that came before this call; uploads only grows, so once a
        // match exists, the get below cannot fail.
        await(() -> uploads.stream().anyMatch(match), millis);
        return uploads.stream().filter(match).findFirst().get();
    }

    static Object dimension(MonitorData data, MonitorSceneType sceneType, DimensionType dimensionType) {
        // Scenes are checked in order, and the first scene of the given type that has the
        // dimension wins; null when no scene has it.
        for (SceneData scene : data.getData()) {
            if (scene.getSceneType() == sceneType && scene.getDimensionDatas().containsKey(dimensionType)) {
                return scene.getDimensionDatas().get(dimensionType);
            }
        }
        return null;
    }

    /**
     * Composite data whose item types follow the values given.
     */
    static CompositeData composite(Object... namesAndValues) throws OpenDataException {
        // Arguments alternate name, value, so an odd last argument is dropped: 5 arguments give 2
        // items.
        int size = namesAndValues.length / 2;
        String[] names = new String[size];
        Object[] values = new Object[size];
        OpenType<?>[] types = new OpenType<?>[size];
        for (int i = 0; i < size; i++) {
            names[i] = (String) namesAndValues[2 * i];
            values[i] = namesAndValues[2 * i + 1];
            // The item type comes from the runtime class of the value. A CompositeData[] takes the
            // type of its first element, so it must be non-empty and uniform. Integer, Long,
            // Double and String[] map to their open types. Anything else is declared STRING, which
            // CompositeDataSupport rejects unless the value is a String.
            types[i] = values[i] instanceof CompositeData[] ? ArrayType.getArrayType(((CompositeData[]) values[i])[0].getCompositeType())
                    : values[i] instanceof String[] ? ArrayType.getArrayType(SimpleType.STRING)
                    : values[i] instanceof Integer ? SimpleType.INTEGER
                    : values[i] instanceof Long ? SimpleType.LONG
                    : values[i] instanceof Double ? SimpleType.DOUBLE : SimpleType.STRING;
        }
        // The type is named after the first item plus the item count, so the join step below gets
        // the name "stepIndex9"; descriptions repeat the item names.
        return new CompositeDataSupport(new CompositeType(names[0] + size, "test", names, names, types), names, values);
    }

    /**
     * Fixed values that tests can check for: ready, ZooKeeper lock usable and distributed cache in
     * use, with Redis always reported unusable.
     */
    public static class TestQingService implements TestQingServiceMBean {
        public boolean isZkLockUsable() {
            return true;
        }

        public boolean isServiceReady() {
            return true;
        }

        public boolean isUsingDistributeCache() {
            return true;
        }

        public boolean isRedisUsable() {
            return false;
        }

        public CompositeData[] getQingThreadPoolMonitorInfos() throws OpenDataException {
            // A useRatio of 25.0 is the 2 active threads out of 8 as a percentage.
            return new CompositeData[] {composite("threadPoolName", "calc-pool", "maxPoolSize", 8, "currentActiveCount", 2,
                    "rejectedThreadCount", 1, "longRunningThreadCount", 0, "useRatio", 25.0)};
        }

        public CompositeData[] getDfsUnMountedBucketGroups() throws OpenDataException {
            return new CompositeData[] {composite("serverIp", "127.0.0.1", "groupName", "group1", "mountState", "UNMOUNTED",
                    "serverFilePath", "/data/group1", "serverNFSFilePath", "nfs:/data/group1")};
        }

        public CompositeData getJoinMonitorInfo() throws OpenDataException {
            // stepIndex is an Integer and the counts are Longs, so they come out as INTEGER and
            // LONG items.
            CompositeData step = composite("stepIndex", 0, "result", "FAILED", "rightRowCount", 5L, "leftRowCount", 7L,
                    "joinType", "INNER", "leftEntities", "a", "rightEntities", "b", "strategy", "HASH", "joinCost", 12L);
            // allJoinEntity repeats "a", so a reader of this value gets duplicate entity names.
            CompositeData trace = composite("joinTaskId", "join-1", "errHappenTime", 2L, "cancelType", "TIMEOUT",
                    "taskBeginTime", 1L, "totalWriteCount", 0L, "allJoinEntity", new String[] {"a", "b", "a"},
                    "tracers", new CompositeData[] {step});
            // currentTaskSize and currentRetryTaskSize are Integers and the other counts are
            // Longs; of 10 submitted tasks, 9 succeeded and 1 timed out.
            return composite("totalTimeoutTaskSize", 1L, "totalInterruptedTaskSize", 0L, "currentTaskSize", 3,
                    "currentRetryTaskSize", 0, "currentBlockedSize", 0L, "currentDelayedSize", 0L, "totalSubmitSize", 10L,
                    "totalSucceedSize", 9L, "errorJoinTraces", new CompositeData[] {trace});
        }
    }
}
