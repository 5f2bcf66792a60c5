/*
 * Describes one step of a failed join as a plain bean, meant to sit in the tracers list of
 * ErrorJoinTrace; each setter stores its value as given and nothing is validated.
 */
package com.dornemex.bos.qing.monitor.model;

/**
 * One step of a join: its sides, their row counts, the strategy and what it cost.
 */
public class JoinTraceDetailInfo {
    /**
     * Position of this step within its join task; nothing here checks that it is unique or in
     * range.
     */
    private int stepIndex;
    private String result;
    private long rightRowCount;
    private long leftRowCount;
    private String joinType;
    /**
     * Each side is one string here, whereas ErrorJoinTrace keeps all entities of the task as a
     * set.
     */
    private String leftEntities;
    private String rightEntities;
    private String strategy;
    /**
     * Stored as given, with no unit fixed by this class; row counts and cost start at zero.
     */
    private long joinCost;

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getRightRowCount() {
        return rightRowCount;
    }

    public void setRightRowCount(long rightRowCount) {
        this.rightRowCount = rightRowCount;
    }

    public long getLeftRowCount() {
        return leftRowCount;
    }

    public void setLeftRowCount(long leftRowCount) {
        this.leftRowCount = leftRowCount;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getLeftEntities() {
        return leftEntities;
    }

    public void setLeftEntities(String leftEntities) {
        this.leftEntities = leftEntities;
    }

    public String getRightEntities() {
        return rightEntities;
    }

    public void setRightEntities(String rightEntities) {
        this.rightEntities = rightEntities;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public long getJoinCost() {
        return joinCost;
    }

    public void setJoinCost(long joinCost) {
        this.joinCost = joinCost;
    }
}
