/*
 * Holds one job's output: the job key name that produced it, the absolute path of the file, and a
 * count of failed uploads that starts at zero.
 */
package com.dornemex.qing.monitor.broker.job.model;

public class JobResultFile {

    private String jobId ;

    private String jobFile ;

    private int uploadFailedCount = 0;

    public int getUploadFailedCount() {
        return uploadFailedCount;
    }

    public void setUploadFailedCount(int uploadFailedCount) {
        this.uploadFailedCount = uploadFailedCount;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobFile() {
        return jobFile;
    }

    public void setJobFile(String jobFile) {
        this.jobFile = jobFile;
    }

    /**
     * The upload failure count is left out of this text.
     */
    @Override
    public String toString() {
        return "JobResultFile{" +
                "jobId='" + jobId + '\'' +
                ", jobFile='" + jobFile + '\'' +
                '}';
    }
}
