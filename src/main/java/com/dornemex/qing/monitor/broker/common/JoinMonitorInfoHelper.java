/*
 * Converts JMX CompositeData describing join task monitoring into the JoinMonitorInfo model. The
 * top-level builder copies the counters, then walks the errorJoinTraces array and builds one
 * ErrorJoinTrace per element. Each of those walks its own tracers array into JoinTraceDetailInfo
 * objects, so the three builders mirror three nesting levels of the data. Every scalar is read
 * through toString and then parsed, so any value type whose string form is a number works.
 */
package com.dornemex.qing.monitor.broker.common;

import com.dornemex.bos.qing.monitor.model.ErrorJoinTrace;
import com.dornemex.bos.qing.monitor.model.JoinMonitorInfo;
import com.dornemex.bos.qing.monitor.model.JoinTraceDetailInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.management.openmbean.CompositeData;

public class JoinMonitorInfoHelper {

    public static JoinMonitorInfo buildJoinMonitorInfo(CompositeData joinMonitorData){
        JoinMonitorInfo joinMonitorInfo=new JoinMonitorInfo();
        // Each key must exist in the CompositeData type, or get throws InvalidKeyException; a null
        // value fails on toString, and a non-numeric string fails in valueOf with
        // NumberFormatException.
        joinMonitorInfo.setTotalTimeoutTaskSize(Long.valueOf(joinMonitorData.get("totalTimeoutTaskSize").toString()));
        joinMonitorInfo.setTotalInterruptedTaskSize(Long.valueOf(joinMonitorData.get("totalInterruptedTaskSize").toString()));
        joinMonitorInfo.setCurrentTaskSize(Integer.valueOf(joinMonitorData.get("currentTaskSize").toString()));
        joinMonitorInfo.setCurrentRetryTaskSize(Integer.valueOf(joinMonitorData.get("currentRetryTaskSize").toString()));
        joinMonitorInfo.setCurrentBlockedSize(Long.valueOf(joinMonitorData.get("currentBlockedSize").toString()));
        joinMonitorInfo.setCurrentDelayedSize(Long.valueOf(joinMonitorData.get("currentDelayedSize").toString()));
        joinMonitorInfo.setTotalSubmitSize(Long.valueOf(joinMonitorData.get("totalSubmitSize").toString()));
        joinMonitorInfo.setTotalSucceedSize(Long.valueOf(joinMonitorData.get("totalSucceedSize").toString()));
        CompositeData[] errorInfoDatas=(CompositeData[])joinMonitorData.get("errorJoinTraces");
        // An empty array adds nothing; traces are appended in array order to the list the model
        // already holds.
        for(CompositeData errorJoinInfoData:errorInfoDatas){
            ErrorJoinTrace errorJoinInfo=buildErrorJoinTrace(errorJoinInfoData);
            joinMonitorInfo.getErrorJoinTraces().add(errorJoinInfo);
        }
        return joinMonitorInfo;
    }

    /**
     * Builds one error trace and is called once per element of the errorJoinTraces array.
     */
    private static ErrorJoinTrace buildErrorJoinTrace(CompositeData errorJoinInfoData){
        ErrorJoinTrace errorJoinInfo=new ErrorJoinTrace();
        errorJoinInfo.setJoinTaskId(errorJoinInfoData.get("joinTaskId").toString());
        errorJoinInfo.setErrHappenTime(Long.valueOf(errorJoinInfoData.get("errHappenTime").toString()));
        errorJoinInfo.setCancelType(errorJoinInfoData.get("cancelType").toString());
        errorJoinInfo.setTaskBeginTime(Long.valueOf(errorJoinInfoData.get("taskBeginTime").toString()));
        errorJoinInfo.setTotalWriteCount(Long.valueOf(errorJoinInfoData.get("totalWriteCount").toString()));
        String[] joinEntitys=(String[])errorJoinInfoData.get("allJoinEntity");
        // Copying into a HashSet drops duplicates and order, so entities a, b, a become the
        // two-element set {a, b}.
        errorJoinInfo.setAllJoinEntity(new HashSet<String>(Arrays.asList(joinEntitys)));
        CompositeData[] traceDatas=(CompositeData[])errorJoinInfoData.get("tracers");
        // Trace steps keep their array order in this fresh list.
        List<JoinTraceDetailInfo> tracers=new ArrayList<JoinTraceDetailInfo>();
        for(CompositeData traceData:traceDatas){
            JoinTraceDetailInfo joinTraceDetailInfo=buildJoinTraceDetail(traceData);
            tracers.add(joinTraceDetailInfo);
        }
        errorJoinInfo.setTracers(tracers);
        return errorJoinInfo;
    }

    private static JoinTraceDetailInfo buildJoinTraceDetail(CompositeData traceData){
        JoinTraceDetailInfo joinTraceDetailInfo=new JoinTraceDetailInfo();
            joinTraceDetailInfo.setStepIndex(Integer.valueOf(traceData.get("stepIndex").toString()));
            // String fields such as result and joinType are stored in their toString form, so a
            // non-string value is kept as its text.
            joinTraceDetailInfo.setResult(traceData.get("result").toString());
            joinTraceDetailInfo.setRightRowCount(Long.valueOf(traceData.get("rightRowCount").toString()));
            joinTraceDetailInfo.setLeftRowCount(Long.valueOf(traceData.get("leftRowCount").toString()));
            joinTraceDetailInfo.setJoinType(traceData.get("joinType").toString());
            joinTraceDetailInfo.setLeftEntities(traceData.get("leftEntities").toString());
            joinTraceDetailInfo.setRightEntities(traceData.get("rightEntities").toString());
            joinTraceDetailInfo.setStrategy(traceData.get("strategy").toString());
            joinTraceDetailInfo.setJoinCost(Long.valueOf(traceData.get("joinCost").toString()));
        return joinTraceDetailInfo;
    }

}
