/*
 * Exercises the broker's job handling through BrokerTestEnv, which is started before the tests.
 * sendJob delivers a JobRequest built by request and returns the broker's BrokerJobActionMsg,
 * whose code is 0 when the job was accepted and -1 when it was refused. What reached the master is
 * read from BrokerTestEnv's shared state: jobFiles, jobFileAttempts and jobFileStatus, which sets
 * the status the master answers uploads with.
 */
package com.dornemex.qing.monitor.broker;

import static com.dornemex.qing.monitor.broker.BrokerTestEnv.sendJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.qing.monitor.common.QingServiceType;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobAction;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.qing.monitor.broker.job.model.JobResultFile;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The master's jobs on the job channel of the broker the tests start.
 */
public class BrokerJobTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        BrokerTestEnv.start();
    }

    /**
     * The reqId is built from jobId and action; for ("dump-now", CREATE) it is
     * "req-dump-now-CREATE", which the reply must echo. The service type is always CALCULATE.
     */
    static JobRequest request(String jobId, JobAction action, String serviceIp, String cron) {
        JobRequest request = new JobRequest();
        request.setReqId("req-" + jobId + "-" + action);
        request.setJobId(jobId);
        request.setAction(action);
        request.setServiceIp(serviceIp);
        request.setServiceType(QingServiceType.CALCULATE);
        request.setCronExpression(cron);
        return request;
    }

    @Test
    public void leaderConnectsWithItsIdentity() {
        // These are the headers the leader sent when it opened its job channel.
        UpgradeRequest upgrade = BrokerTestEnv.channel.getUpgradeRequest();
        assertEquals("127.0.0.1", upgrade.getHeader("brokerIp"));
        assertEquals("test-cluster", upgrade.getHeader("clusterName"));
        assertEquals("QING", upgrade.getHeader("productName"));
    }

    @Test
    public void threadDumpIsWrittenAndUploadedToTheMaster() throws Exception {
        // With no cron expression the job is expected to run at once, since its dump must arrive
        // within 30 s.
        BrokerJobActionMsg reply = sendJob(request("dump-now", JobAction.CREATE, "127.0.0.1", null));
        assertEquals(0, reply.getCode());
        assertEquals("req-dump-now-CREATE", reply.getReqId());
        // Entries in jobFiles start with "<jobId> <serviceIp> ".
        BrokerTestEnv.await(() -> BrokerTestEnv.jobFiles.stream().anyMatch(f -> f.startsWith("dump-now 127.0.0.1 ")), 30000);
        File[] dumps = new File("data/jobs/dump-now").listFiles();
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("Full thread dump"));
    }

    @Test
    public void cronJobIsScheduledOnceReportedAndStopped() throws Exception {
        // The expression fires only in a far-future year, so the job stays scheduled and never
        // runs during the test.
        String cron = "0 0 0 1 1 ? 2099";
        assertEquals(0, sendJob(request("cron-job", JobAction.CREATE, "127.0.0.1", cron)).getCode());
        // A second CREATE with the same jobId is refused, and the reply carries the name of the
        // scheduler's exception.
        BrokerJobActionMsg duplicate = sendJob(request("cron-job", JobAction.CREATE, "127.0.0.1", cron));
        assertEquals(-1, duplicate.getCode());
        assertTrue(duplicate.getMsgContent().contains("ObjectAlreadyExistsException"));
        // The STATUS_SYNC reply is NORMAL while the job is scheduled and NONE once it has been
        // stopped. Stopping it a second time is refused with -1.
        BrokerJobActionMsg status = sendJob(request("cron-job", JobAction.STATUS_SYNC, "127.0.0.1", null));
        assertEquals("NORMAL", status.getMsgContent());
        assertEquals(0, sendJob(request("cron-job", JobAction.STOP, "127.0.0.1", null)).getCode());
        assertEquals("NONE", sendJob(request("cron-job", JobAction.STATUS_SYNC, "127.0.0.1", null)).getMsgContent());
        assertEquals(-1, sendJob(request("cron-job", JobAction.STOP, "127.0.0.1", null)).getCode());
    }

    @Test
    public void requestForAnUnreachableBrokerIsAnsweredWithItsError() throws Exception {
        // Http.Port is shared with the broker and the other tests, so it is restored in the
        // finally block.
        String port = System.getProperty("Http.Port");
        System.setProperty("Http.Port", "18099");
        try {
            BrokerJobActionMsg reply = sendJob(request("elsewhere", JobAction.STATUS_SYNC, "127.0.0.3", null));
            assertEquals(-1, reply.getCode());
            assertEquals("127.0.0.1", reply.getFromBrokerIp());
            assertTrue(reply.getMsgContent().contains("127.0.0.3:18099"));
        } finally {
            System.setProperty("Http.Port", port);
        }
    }

    @Test
    public void resultFileKeepsANonLatinJobIdOnItsWayToTheMaster() throws Exception {
        JobResultFile resultFile = new JobResultFile();
        // The entry that reaches the master must start with this same non-Latin id, so the upload
        // has to keep its encoding.
        resultFile.setJobId("\u8f6c\u50a8-dump");
        resultFile.setJobFile(File.createTempFile("dump", ".txt").getPath());
        QingMonitorBroker.getInstance().addJobResultFile(resultFile);
        BrokerTestEnv.await(() -> BrokerTestEnv.jobFiles.stream().anyMatch(f -> f.startsWith("\u8f6c\u50a8-dump 127.0.0.1 ")), 10000);
    }

    @Test
    public void resultFileUploadIsTriedThreeTimes() throws Exception {
        File file = File.createTempFile("dump", ".txt");
        JobResultFile resultFile = new JobResultFile();
        resultFile.setJobId("refused");
        resultFile.setJobFile(file.getPath());
        // Status 500 makes the master refuse every upload until it is set back to 200 in the
        // finally block.
        BrokerTestEnv.jobFileStatus = 500;
        try {
            // Counted from a snapshot, since uploads made by other tests add to the same counter.
            int before = BrokerTestEnv.jobFileAttempts.get();
            QingMonitorBroker.getInstance().addJobResultFile(resultFile);
            BrokerTestEnv.await(() -> resultFile.getUploadFailedCount() == 3, 20000);
            // The pause gives a fourth attempt time to show up before the count is checked to be
            // exactly 3.
            Thread.sleep(500);
            assertEquals(3, BrokerTestEnv.jobFileAttempts.get() - before);
        } finally {
            BrokerTestEnv.jobFileStatus = 200;
        }
    }
}
