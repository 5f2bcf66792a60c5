package com.dornemex.bos.qing.monitor.model.data;

/**
 * What a scene of monitor data describes.
 */
public enum MonitorSceneType {
    /**
     * Written by name inside SceneData, so renaming a constant alters the uploaded JSON.
     */
    SERVICE_BASE_STATUS, CPU, MEMORY, CALC_THREAD_POOL, BUCKET_GROUP_STATE, CALC_JOIN
}
