package com.dornemex.qing.monitor.broker.job;

import com.dornemex.bos.qing.monitor.schedule.job.model.BrokerJobActionMsg;
import com.dornemex.bos.qing.monitor.schedule.job.model.JobRequest;
import com.dornemex.bos.qing.monitor.util.StackTraceUtil;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.job.impl.ThreadDumpJob;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the jobs the master asks of this broker on one Quartz scheduler; a job and its trigger are
 * both keyed by the request's jobId.
 */
public class LocalJobManager {
    /**
     * Eager: class load starts the default Quartz scheduler, and a failure there surfaces as an
     * error initializing this class.
     */
    private static LocalJobManager instance = new LocalJobManager();

    private Scheduler scheduler;

    private LocalJobManager() {
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            throw new IllegalStateException("start job scheduler failed", e);
        }
    }

    public static LocalJobManager getInstance() {
        return instance;
    }

    /**
     * Schedules a thread dump of the local service of the request's type, on its cron expression
     * or, without one, once now. Job results go under data/jobs of the folder the broker started
     * in, two levels below the bin folder ThreadDumpJob looks for. A jobId that is already
     * scheduled throws.
     */
    public void submitNewJob(JobRequest jobRequest) throws Exception {
        // A request without a serviceType throws NullPointerException here, before anything is
        // scheduled.
        JobDetail jobDetail = JobBuilder.newJob(ThreadDumpJob.class)
                .withIdentity(jobRequest.getJobId())
                .usingJobData("serviceType", jobRequest.getServiceType().name())
                .usingJobData("jobRootDir", new File("data" + File.separator + "jobs").getAbsolutePath())
                .build();
        // The trigger shares the jobId, which is the key syncJobStatus looks up to report state.
        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger().withIdentity(jobRequest.getJobId());
        if (StringUtils.isNotBlank(jobRequest.getCronExpression())) {
            // An invalid expression throws from cronSchedule, before anything is scheduled.
            triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(jobRequest.getCronExpression()));
        } else {
            // Without a schedule the trigger fires once, and Quartz then removes the non-durable
            // job, so syncJobStatus later reports NONE.
            triggerBuilder.startNow();
        }
        scheduler.scheduleJob(jobDetail, triggerBuilder.build());
    }

    /**
     * Code 0 with the Quartz state of the job's trigger as content: NONE once the job is gone.
     */
    public BrokerJobActionMsg syncJobStatus(JobRequest jobRequest) {
        try {
            // getTriggerState gives NONE rather than null for an unknown key.
            Trigger.TriggerState state = scheduler.getTriggerState(TriggerKey.triggerKey(jobRequest.getJobId()));
            return buildReply(jobRequest, 0, state.name());
        } catch (SchedulerException e) {
            return buildReply(jobRequest, -1, StackTraceUtil.getStackTrace(e));
        }
    }

    /**
     * Deletes the job: code 0 when it was there, -1 when not.
     */
    public BrokerJobActionMsg stopJob(JobRequest jobRequest) {
        try {
            // deleteJob also removes the job's triggers; false means no job had this key.
            if (scheduler.deleteJob(JobKey.jobKey(jobRequest.getJobId()))) {
                return buildReply(jobRequest, 0, null);
            }
            return buildReply(jobRequest, -1, "job not found: " + jobRequest.getJobId());
        } catch (SchedulerException e) {
            return buildReply(jobRequest, -1, StackTraceUtil.getStackTrace(e));
        }
    }

    /**
     * A reply to the request from this broker, as NewJobReqHandler builds one.
     */
    public static BrokerJobActionMsg buildReply(JobRequest jobRequest, int code, String msgContent) {
        BrokerJobActionMsg brokerJobActionMsg = new BrokerJobActionMsg();
        // Every reply built here has msgType 1.
        brokerJobActionMsg.setMsgType(1);
        brokerJobActionMsg.setJobId(jobRequest.getJobId());
        brokerJobActionMsg.setJobAction(jobRequest.getAction());
        // This broker's IP is set even when the reply describes a failed call to a remote broker.
        brokerJobActionMsg.setFromBrokerIp(QingMonitorBroker.getInstance().getLocalIp());
        brokerJobActionMsg.setReqId(jobRequest.getReqId());
        brokerJobActionMsg.setCode(code);
        brokerJobActionMsg.setMsgContent(msgContent);
        return brokerJobActionMsg;
    }
}
