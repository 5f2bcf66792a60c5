package com.dornemex.qing.monitor.broker;

import com.dornemex.bos.qing.monitor.common.ProductType;
import com.dornemex.bos.qing.monitor.model.ServiceBroker;
import com.dornemex.bos.qing.monitor.model.data.MonitorData;
import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.bos.qing.monitor.util.JsonUtil;
import com.dornemex.bos.qing.monitor.util.StackTraceUtil;
import com.dornemex.qing.monitor.broker.common.MonitorServiceConfigs;
import com.dornemex.qing.monitor.broker.common.http.BrokerFileHttpEntity;
import com.dornemex.qing.monitor.broker.common.http.BrokerHttpClient;
import com.dornemex.qing.monitor.broker.common.http.BrokerHttpEntity;
import com.dornemex.qing.monitor.broker.common.http.ErrorHttpResponseException;
import com.dornemex.qing.monitor.broker.common.model.BrokerRole;
import com.dornemex.qing.monitor.broker.job.LocalJobManager;
import com.dornemex.qing.monitor.broker.job.model.JobResultFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The broker of this host: who it is, whether it leads, and how it talks to the master, to its
 * leader and to the other brokers.
 */
public class QingMonitorBroker {
    private static Logger logger = LoggerFactory.getLogger(QingMonitorBroker.class);
    /**
     * Built eagerly at class load, which also starts the uploader thread before init runs.
     */
    private static QingMonitorBroker instance = new QingMonitorBroker();

    /**
     * A result file that failed this many uploads is dropped.
     */
    private static final int MAX_UPLOAD_FAILED_COUNT = 3;

    private volatile ServiceBroker broker;
    private volatile BrokerRole role;
    private volatile BrokerHttpClient httpClient;
    private volatile boolean suspended = false;
    /**
     * Unbounded, so offer never fails or blocks; files wait here across failed uploads.
     */
    private LinkedBlockingQueue<JobResultFile> jobResultFileQueue = new LinkedBlockingQueue<JobResultFile>();

    private QingMonitorBroker() {
        // a daemon, as ServiceMonitorDataUploader's thread: its wait on the queue keeps no JVM alive
        Thread uploader = new Thread(new JobResultFileUploader(), "job-result-file-uploader");
        uploader.setDaemon(true);
        uploader.start();
    }

    public static QingMonitorBroker getInstance() {
        return instance;
    }

    /**
     * Reads who this broker is and which role it has from the system properties that broker.init
     * sets: it leads when Leader.Ip is blank or is the local IP.
     */
    public void init() {
        String localIp = getLocalIp();
        ServiceBroker serviceBroker = new ServiceBroker();
        // An unset Http.Port still yields an id, one that ends in the text null.
        serviceBroker.setBrokerId(localIp + ":" + System.getProperty("Http.Port"));
        serviceBroker.setBrokerIp(localIp);
        serviceBroker.setClusterName(System.getProperty("Cluster.Name"));
        // valueOf throws IllegalArgumentException on an unknown name and NullPointerException when
        // Cluster.Product is unset.
        serviceBroker.setClusterProduct(ProductType.valueOf(System.getProperty("Cluster.Product")));
        String leaderIp = System.getProperty("Leader.Ip");
        // A broker with no Leader.Ip leads, so it posts its data straight to the master.
        BrokerRole brokerRole = StringUtils.isBlank(leaderIp) || localIp.equals(leaderIp)
                ? BrokerRole.LEADER : BrokerRole.FOLLOWER;
        // The role is prepared with the leader IP before it is published to other threads.
        brokerRole.init(leaderIp);
        if (null == httpClient) {
            httpClient = new BrokerHttpClient();
        }
        // broker and role are written last, after every step that can throw, so if valueOf or the
        // role's init fails the previous values stay.
        this.broker = serviceBroker;
        this.role = brokerRole;
    }

    public String getLocalIp() {
        return MonitorServiceConfigs.getLocalIp();
    }

    public ServiceBroker getBroker() {
        return broker;
    }

    public BrokerRole getRole() {
        return role;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Once suspended, no task collects or uploads any more.
     */
    public void suspend() {
        this.suspended = true;
    }

    /**
     * Posts the data to the master when this broker leads, else to its leader.
     */
    public void uploadData(MonitorData monitorData) throws IOException, ErrorHttpResponseException {
        String url = role.getRemoteHttpUrl() + "/" + StringUtils.join(role.getDataUploadPath(), "/");
        BrokerHttpEntity entity = new BrokerHttpEntity().setContent(JsonUtil.toJson(monitorData)).setUseAuth(true);
        // A failure reaches the caller; nothing here retries data uploads, unlike result files.
        httpClient.postData(url, entity);
    }

    /**
     * Queues a job's result file for the uploader thread.
     */
    public void addJobResultFile(JobResultFile jobResultFile) {
        jobResultFileQueue.offer(jobResultFile);
    }

    /**
     * Sends the request to the broker at its serviceIp and returns that broker's reply, or a
     * reply with code -1 and the error when that fails.
     */
    public BrokerJobActionMsg remoteSendJobRequest(JobRequest jobRequest) {
        // Http.Url holds a {Http.Port} placeholder and the host localhost, and both are swapped so
        // that one template reaches any broker. An unset Http.Url or Http.Port throws
        // NullPointerException before the try.
        String url = System.getProperty("Http.Url").replace("{Http.Port}", System.getProperty("Http.Port"))
                .replace("localhost", jobRequest.getServiceIp()) + "/broker/jobrequest";
        try {
            BrokerHttpEntity entity = new BrokerHttpEntity().setContent(JsonUtil.toJson(jobRequest)).setUseAuth(true);
            BrokerJobActionMsg reply = httpClient.postData(url, entity, BrokerJobActionMsg.class);
            // A null reply becomes a failure reply, so callers always get a message back.
            if (null != reply) {
                return reply;
            }
            return LocalJobManager.buildReply(jobRequest, -1, "no valid reply from " + url);
        } catch (IOException | ErrorHttpResponseException e) {
            logger.error("send job request to " + url + " failed", e);
            return LocalJobManager.buildReply(jobRequest, -1, StackTraceUtil.getStackTrace(e));
        }
    }

    /**
     * One upload of a result file to the master. A failure counts against the file, which is
     * queued again until it has failed MAX_UPLOAD_FAILED_COUNT times.
     */
    private void uploadJobResultFile(JobResultFile jobResultFile) {
        String url = System.getProperty("Master.Rest.BaseUrl") + "/master/jobfile";
        BrokerFileHttpEntity entity = new BrokerFileHttpEntity().setFile(new File(jobResultFile.getJobFile()))
                .addTextBody("jobId", jobResultFile.getJobId())
                .addTextBody("brokerIp", getLocalIp())
                .setUseAuth(true);
        ResponseHandler<Void> statusHandler = response -> {
            int status = response.getStatusLine().getStatusCode();
            // Only status 200 counts; any other throws HttpResponseException, which is an
            // IOException and so counts as a failed try.
            if (status != 200) {
                throw new HttpResponseException(status, "upload job file refused");
            }
            return null;
        };
        try {
            httpClient.postFile(url, entity, statusHandler);
            logger.info("job result file uploaded: " + jobResultFile);
        } catch (IOException e) {
            // With MAX_UPLOAD_FAILED_COUNT at 3, the first and second failures requeue the file
            // and the third drops it.
            jobResultFile.setUploadFailedCount(jobResultFile.getUploadFailedCount() + 1);
            if (jobResultFile.getUploadFailedCount() < MAX_UPLOAD_FAILED_COUNT) {
                logger.warn("upload job result file failed, will retry: " + jobResultFile + ", " + e.getMessage());
                // Offered at the tail with no delay, so other files go first, and on an otherwise
                // empty queue the retry starts at once.
                jobResultFileQueue.offer(jobResultFile);
            } else {
                logger.error("upload job result file failed " + MAX_UPLOAD_FAILED_COUNT + " times, dropped: " + jobResultFile, e);
            }
        }
    }

    private class JobResultFileUploader implements Runnable {
        public void run() {
            while (true) {
                try {
                    uploadJobResultFile(jobResultFileQueue.take());
                } catch (InterruptedException e) {
                    // An interrupt ends the thread; nothing restarts it, so any files still queued
                    // stay unsent.
                    break;
                } catch (Exception e) {
                    // Any other exception is logged and the loop goes on, so one bad file does not
                    // stop the uploader.
                    logger.error("upload job result file error", e);
                }
            }
        }
    }
}
