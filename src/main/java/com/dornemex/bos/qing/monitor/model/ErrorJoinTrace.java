/*
 * Carries the record of one failed join task as a plain bean: each setter stores its argument
 * unchanged and each getter hands back the same reference, with no checks or copies, so the two
 * times and the write count read zero and the set and list read null until set.
 */
package com.dornemex.bos.qing.monitor.model;

import java.util.List;
import java.util.Set;

/**
 * One join task that failed: when and how it ended, the entities it joined and its steps.
 */
public class ErrorJoinTrace {
    private String joinTaskId;
    private long errHappenTime;
    private String cancelType;
    private long taskBeginTime;
    private long totalWriteCount;
    /**
     * A set, so an entity named twice is kept once.
     */
    private Set<String> allJoinEntity;
    /**
     * Steps of the task in the order the caller put them; the list is kept as passed, not copied.
     */
    private List<JoinTraceDetailInfo> tracers;

    public String getJoinTaskId() {
        return joinTaskId;
    }

    public void setJoinTaskId(String joinTaskId) {
        this.joinTaskId = joinTaskId;
    }

    public long getErrHappenTime() {
        return errHappenTime;
    }

    public void setErrHappenTime(long errHappenTime) {
        this.errHappenTime = errHappenTime;
    }

    public String getCancelType() {
        return cancelType;
    }

    public void setCancelType(String cancelType) {
        this.cancelType = cancelType;
    }

    public long getTaskBeginTime() {
        return taskBeginTime;
    }

    public void setTaskBeginTime(long taskBeginTime) {
        this.taskBeginTime = taskBeginTime;
    }

    public long getTotalWriteCount() {
        return totalWriteCount;
    }

    public void setTotalWriteCount(long totalWriteCount) {
        this.totalWriteCount = totalWriteCount;
    }

    public Set<String> getAllJoinEntity() {
        return allJoinEntity;
    }

    public void setAllJoinEntity(Set<String> allJoinEntity) {
        this.allJoinEntity = allJoinEntity;
    }

    public List<JoinTraceDetailInfo> getTracers() {
        return tracers;
    }

    public void setTracers(List<JoinTraceDetailInfo> tracers) {
        this.tracers = tracers;
    }
}
