/*
 * Holds a snapshot of join task counters for one calculation service together with its failed-join
 * traces; the counters are plain fields set one by one, while the traces list is created here and
 * filled through its getter.
 */
package com.dornemex.bos.qing.monitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Join task counters of a calculation service, with the traces of the joins that failed.
 */
public class JoinMonitorInfo {
    /**
     * Counters start at zero and are stored as given; nothing here ties one to another, for
     * instance succeeded to submitted.
     */
    private long totalTimeoutTaskSize;
    private long totalInterruptedTaskSize;
    /**
     * The two current task counts are int, the rest long.
     */
    private int currentTaskSize;
    private int currentRetryTaskSize;
    private long currentBlockedSize;
    private long currentDelayedSize;
    private long totalSubmitSize;
    private long totalSucceedSize;
    /**
     * Created empty and never replaced, since no setter exists, so it is never null; callers add
     * traces to the list that getErrorJoinTraces returns.
     */
    private List<ErrorJoinTrace> errorJoinTraces = new ArrayList<ErrorJoinTrace>();

    public long getTotalTimeoutTaskSize() {
        return totalTimeoutTaskSize;
    }

    public void setTotalTimeoutTaskSize(long totalTimeoutTaskSize) {
        this.totalTimeoutTaskSize = totalTimeoutTaskSize;
    }

    public long getTotalInterruptedTaskSize() {
        return totalInterruptedTaskSize;
    }

    public void setTotalInterruptedTaskSize(long totalInterruptedTaskSize) {
        this.totalInterruptedTaskSize = totalInterruptedTaskSize;
    }

    public int getCurrentTaskSize() {
        return currentTaskSize;
    }

    public void setCurrentTaskSize(int currentTaskSize) {
        this.currentTaskSize = currentTaskSize;
    }

    public int getCurrentRetryTaskSize() {
        return currentRetryTaskSize;
    }

    public void setCurrentRetryTaskSize(int currentRetryTaskSize) {
        this.currentRetryTaskSize = currentRetryTaskSize;
    }

    public long getCurrentBlockedSize() {
        return currentBlockedSize;
    }

    public void setCurrentBlockedSize(long currentBlockedSize) {
        this.currentBlockedSize = currentBlockedSize;
    }

    public long getCurrentDelayedSize() {
        return currentDelayedSize;
    }

    public void setCurrentDelayedSize(long currentDelayedSize) {
        this.currentDelayedSize = currentDelayedSize;
    }

    public long getTotalSubmitSize() {
        return totalSubmitSize;
    }

    public void setTotalSubmitSize(long totalSubmitSize) {
        this.totalSubmitSize = totalSubmitSize;
    }

    public long getTotalSucceedSize() {
        return totalSucceedSize;
    }

    public void setTotalSucceedSize(long totalSucceedSize) {
        this.totalSucceedSize = totalSucceedSize;
    }

    /**
     * Returns the live list, not a copy: an add through it changes this object.
     */
    public List<ErrorJoinTrace> getErrorJoinTraces() {
        return errorJoinTraces;
    }
}
