/*
 * Runs a second broker as a child JVM on this JVM's classpath. A temporary directory holding only
 * MonitorServiceConfig.xml is put first on that classpath, so this config is found before the one
 * in the test resources. The in-JVM environment is started first so that the child finds the
 * master. The child's output is gathered line by line, and the assertions look for texts in its
 * log. One test checks that a follower skips leader-only services and answers a forwarded
 * STATUS_SYNC; the other checks that a calculate service without an rmiPort ends the process.
 */
package com.dornemex.qing.monitor.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A second broker, started from the command line as bin/startup.sh does, beside the one in the
 * test JVM: its own IP 127.0.0.2, its own port and its own service config.
 */
public class SecondBrokerTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        BrokerTestEnv.start();
    }

    private static Process startBroker(String serviceConfig, List<String> output) throws Exception {
        File confDir = Files.createTempDirectory("broker-conf").toFile();
        Files.write(new File(confDir, "MonitorServiceConfig.xml").toPath(), serviceConfig.getBytes("UTF-8"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "jdk.compiler/com.sun.tools.javac.util=ALL-UNNAMED",
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=info", "-DIP=127.0.0.2", "-DHttp.Port=18090", "-DLeader.Ip=127.0.0.1",
                "-cp", confDir + File.pathSeparator + System.getProperty("java.class.path"),
                BrokerBootStrap.class.getName()).redirectErrorStream(true).start();
        // Stderr is merged into stdout and read on a daemon thread, so the child does not block on
        // a full pipe and the reader does not keep this JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private static boolean logged(List<String> output, String text) {
        // Matches a substring anywhere in any line gathered so far.
        return output.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void followerSkipsLeaderOnlyServicesAndAnswersForwardedRequests() throws Exception {
        List<String> output = new CopyOnWriteArrayList<>();
        // REDIS is marked runInLeader, so a follower must not start it; DFS is not, so its
        // collection task starts even though no process has that main class.
        Process follower = startBroker("<services>"
                + "<service type=\"DFS\" mbean=\"x:type=Dfs\" rmiPort=\"19099\" mainClass=\"no-such-dfs\"/>"
                + "<service type=\"REDIS\" port=\"16379\" runInLeader=\"true\"/></services>", output);
        // Kept so that the finally block can restore it for later tests.
        String port = System.getProperty("Http.Port");
        try {
            // "Started @" is taken as the sign that the child has finished starting; the wait
            // fails after 30 seconds.
            BrokerTestEnv.await(() -> logged(output, "Started @"), 30000);
            assertTrue(logged(output, "starts as follower"));
            assertTrue(logged(output, "start dfs service data collection task"));
            assertFalse(logged(output, "start redis"));
            // the brokers of a cluster share one port; here the second one has its own
            System.setProperty("Http.Port", "18090");
            BrokerJobActionMsg reply = BrokerTestEnv.sendJob(BrokerJobTest.request("remote", JobAction.STATUS_SYNC, "127.0.0.2", null));
            assertEquals(0, reply.getCode());
            assertEquals("127.0.0.2", reply.getFromBrokerIp());
            assertEquals("NONE", reply.getMsgContent());
        } finally {
            System.setProperty("Http.Port", port);
            // Waits for the child to exit so that port 18090 is free before the next test.
            follower.destroyForcibly().waitFor();
        }
    }

    @Test
    public void badServiceConfigEndsTheStart() throws Exception {
        List<String> output = new CopyOnWriteArrayList<>();
        // The calculate service gives no rmiPort, so the expected message shows an empty port
        // between two spaces.
        Process broker = startBroker("<services><service type=\"CALCULATE\" mbean=\"x:type=Calc\" mainClass=\"calc\"/></services>", output);
        try {
            // The child must exit by itself within 30 seconds; destroyForcibly in the finally
            // block only cleans up if it does not.
            assertTrue("the broker ends", broker.waitFor(30, TimeUnit.SECONDS));
            assertTrue(logged(output, "start qing monitor broker server failed"));
            assertTrue(logged(output, "qing service config jmx rmi port  does not exist"));
        } finally {
            broker.destroyForcibly();
        }
    }
}
