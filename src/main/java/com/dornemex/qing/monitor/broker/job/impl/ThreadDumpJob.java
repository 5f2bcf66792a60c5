/*
 * Quartz job that takes a thread dump of the monitored service running on this host and registers
 * the output file with the broker. execute reads serviceType and jobRootDir from the job data map
 * and finds the ServiceInfo for this host and type. It refreshes that entry to learn the process
 * id, creates a per-job directory and calls dumpThread, which runs a shell script and fails on
 * timeout or on any stderr output. Only a successful run queues a JobResultFile on the
 * QingMonitorBroker singleton; every failure surfaces as a JobExecutionException.
 */
package com.dornemex.qing.monitor.broker.job.impl;

import com.dornemex.bos.qing.monitor.common.QingServiceType;
import com.dornemex.bos.qing.monitor.common.ServiceStatus;
import com.dornemex.bos.qing.monitor.model.ServiceInfo;
import com.dornemex.bos.qing.monitor.util.CloseUtil;
import com.dornemex.bos.qing.monitor.util.DateUtil;
import com.dornemex.bos.qing.monitor.util.IOUtil;
import com.dornemex.bos.qing.monitor.util.StackTraceUtil;
import com.dornemex.qing.monitor.broker.QingMonitorBroker;
import com.dornemex.qing.monitor.broker.common.MonitorServiceConfigs;
import com.dornemex.qing.monitor.broker.job.model.JobResultFile;
import com.dornemex.qing.monitor.broker.util.ServiceVirtualMachineHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadDumpJob implements Job {

    private static Logger logger = LoggerFactory.getLogger(ThreadDumpJob.class);

    public void execute(final JobExecutionContext jobExecutionContext) throws JobExecutionException {

        logger.info("begin execute thread dump job");

        JobDetail jobDetail = jobExecutionContext.getJobDetail();

        // An absent or unknown serviceType makes valueOf throw, so the job fails before any lookup
        // or file work.
        QingServiceType serviceType = QingServiceType.valueOf(jobDetail.getJobDataMap().getString("serviceType")) ;

        // Only REDIS is rejected here; every other service type proceeds.
        switch (serviceType){
            case REDIS:
                throw new JobExecutionException("thread dump job can not be executed due to unsupported with Redis service");
        }

        String localIp = QingMonitorBroker.getInstance().getLocalIp() ;
        //find target service
        List<ServiceInfo> serviceInfoList = MonitorServiceConfigs.getServiceInfos() ;

        ServiceInfo target = null ;

        // The loop never breaks, so when several entries match both host and type, the last one in
        // the list wins.
        for(ServiceInfo serviceInfo : serviceInfoList){

            // The IP must match exactly, case included, unlike the request handlers, which compare
            // with equalsIgnoreCase.
            if(serviceInfo.getServiceIp().equals(localIp) && serviceInfo.getServiceType() == serviceType){
                target = serviceInfo ;
            }

        }

        if(null == target){
            throw new JobExecutionException("target serviceInfo not found ,can not execute thread dump job") ;
        }

        //get service pid first
        ServiceVirtualMachineHelper.refreshServiceInfo(target);

        //check service runtime info
        if(target.getRuntimeInfo().getServiceStatus() == ServiceStatus.STOPPED){
            throw new JobExecutionException("target service process not found ,can not execute thread dump job") ;
        }

        String serviceProcessId = target.getRuntimeInfo().getProcessId() ;

        // Colons are stripped so the formatted time can appear in a file name; two runs within the
        // same formatted time would get the same name.
        String jobFileName = "THREAD_DUMP_FILE_"+DateUtil.formatTime(System.currentTimeMillis()).replace(":","")+".txt" ;

        String jobRootDir = jobDetail.getJobDataMap().getString("jobRootDir") ;

        // Each job key name gets its own subdirectory under jobRootDir.
        File jobDirFile = new File(jobRootDir +File.separator+jobDetail.getKey().getName()) ;

        // mkdirs also creates missing parents, and failure is reported only when the directory did
        // not already exist.
        if(!jobDirFile.exists()){
            boolean succeed = jobDirFile.mkdirs() ;
            if(!succeed){
                throw new JobExecutionException("create job dir failed, can not write job result file") ;
            }
        }

        // Three levels above the job directory is two levels above jobRootDir: with jobRootDir
        // /opt/broker/data/jobs and job key J1, the job dir /opt/broker/data/jobs/J1 gives
        // brokerPath /opt/broker, so the script is looked up at /opt/broker/bin/threadDump.sh.
        String brokerPath = jobDirFile.getParentFile().getParentFile().getParentFile().getAbsolutePath() ;

        String jobFileFullName = jobDirFile.getAbsolutePath()+File.separator+jobFileName ;

        // dumpThread throws on any failure, so the result file below is registered only after a
        // successful dump.
        dumpThread(brokerPath,serviceProcessId,jobFileFullName);

        JobResultFile jobResultFile = new JobResultFile() ;
        jobResultFile.setJobId(jobDetail.getKey().getName());
        jobResultFile.setJobFile(jobFileFullName);

        QingMonitorBroker.getInstance().addJobResultFile(jobResultFile);

        logger.info("thread dump job finished,dumped file:"+jobFileName);
    }

    /**
     * runs the broker's thread dump shell script for the given process, writing the dump to dumpFile
     * @param brokerPath
     * @param processId
     * @param dumpFile
     * @throws JobExecutionException
     */
    private void dumpThread(String brokerPath,String processId,String dumpFile)throws JobExecutionException {

        String jstackShell = brokerPath+File.separator+"bin"+File.separator+"threadDump.sh" ;

        try {

            // The script gets the pid and the target file path as its two arguments and writes the
            // dump itself; this code only watches its output streams.
            final Process process = Runtime.getRuntime().exec(new String[] { "sh", jstackShell , processId , dumpFile});

            // Both output streams are drained on their own threads so the child cannot block on a
            // full pipe buffer while this thread waits.
            Thread redirectStdout = new Thread(new Runnable() {
                public void run() {
                    InputStream inputStream = process.getInputStream();
                    try {
                        IOUtil.copy(inputStream, System.out);
                    } catch (IOException e) {
                        CloseUtil.close(inputStream);
                    }
                }
            });

            final StringBuilder errBuilder = new StringBuilder();

            Thread redirectStderr = new Thread(new Runnable() {
                public void run() {
                    InputStream inputStream = process.getErrorStream();

                    try{
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        IOUtil.copy(inputStream, output);
                        byte[] bytes = output.toByteArray();
                        errBuilder.append(new String(bytes));
                    }catch (IOException e){
                        CloseUtil.close(inputStream);
                    }
                }
            });

            redirectStdout.start();
            redirectStderr.start();
            // The joins wait at most 10 seconds each, so a script that stalls without closing its
            // output still reaches the exit check below, whose 10 second wait then fails the job.
            redirectStdout.join(TimeUnit.SECONDS.toMillis(10));
            redirectStderr.join(TimeUnit.SECONDS.toMillis(10));

            // An exit with any exit code counts as finished; success is judged by the stderr check
            // below.
            boolean exitSucceed = waitForProcess(process ,10,TimeUnit.SECONDS) ;

            if(!exitSucceed){
                throw new JobExecutionException("thread dump process not exit succeed") ;
            }

            String errMsg = errBuilder.toString();

            // Any non-whitespace stderr output fails the job even if the script exited, and the
            // text goes into the exception message.
            if(StringUtils.isNotBlank(errMsg.trim())){
                throw new JobExecutionException("thread dump shell run error:"+errMsg);
            }

        } catch (JobExecutionException e){
            // Rethrown unchanged so the catch below does not wrap the job's own messages.
            throw e;
        }
        catch (Exception e) {
            // Other failures, such as an IOException from exec or an InterruptedException from a
            // join, become a JobExecutionException whose message is the full stack trace.
            throw new JobExecutionException(StackTraceUtil.getStackTrace(e));
        }
    }

    /**
     * Polls exitValue, which throws IllegalThreadStateException while the process runs, sleeping
     * min(remaining ms + 1, 100) between polls; a 10 second timeout gives about 100 sleeps of 100
     * ms, with the last one cut to the time left.
     */
    private boolean waitForProcess(Process proc,long timeout,TimeUnit unit)
            throws InterruptedException {
        long startTime = System.nanoTime();
        long rem = unit.toNanos(timeout);

        while(true) {
            try {
                proc.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {

                if(rem <= 0L) {
                    return false;
                }

                Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1L, 100L));
                // The time left is recomputed from elapsed nanoTime rather than by subtracting
                // sleeps, so oversleeping cannot push back the deadline.
                rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
                if(rem <= 0L) {
                    return false;
                }
            }
        }
    }
}
