/*
 * Holds one reading of JVM memory for a service as six independent fields, each stored exactly as
 * its setter receives it.
 */
package com.dornemex.bos.qing.monitor.model;

/**
 * Heap, old generation and eden of a JVM: usages are percentages with two decimals, the others
 * bytes.
 */
public class MemUsage {
    /**
     * Setters do no rounding or range check, so the two-decimal form and any bound on the
     * percentage are up to the code that fills them.
     */
    private double heapMemUsage;
    /**
     * Zero until set, as are the other fields.
     */
    private long maxHeap;
    private double oldMemUsage;
    private long oldUsed;
    private double edenMemUsage;
    private long edenUsed;

    public double getHeapMemUsage() {
        return heapMemUsage;
    }

    public void setHeapMemUsage(double heapMemUsage) {
        this.heapMemUsage = heapMemUsage;
    }

    public long getMaxHeap() {
        return maxHeap;
    }

    public void setMaxHeap(long maxHeap) {
        this.maxHeap = maxHeap;
    }

    public double getOldMemUsage() {
        return oldMemUsage;
    }

    public void setOldMemUsage(double oldMemUsage) {
        this.oldMemUsage = oldMemUsage;
    }

    public long getOldUsed() {
        return oldUsed;
    }

    public void setOldUsed(long oldUsed) {
        this.oldUsed = oldUsed;
    }

    public double getEdenMemUsage() {
        return edenMemUsage;
    }

    public void setEdenMemUsage(double edenMemUsage) {
        this.edenMemUsage = edenMemUsage;
    }

    public long getEdenUsed() {
        return edenUsed;
    }

    public void setEdenUsed(long edenUsed) {
        this.edenUsed = edenUsed;
    }
}
