package com.dornemex.bos.qing.monitor.model.data;

import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One scene of a service's monitor data: its type, when it was made, an optional key that tells
 * scenes of one type apart (a thread pool's name, say) and its values in the order added.
 */
public class SceneData {
    private MonitorSceneType sceneType;
    /**
     * Stamped when the object is built, not when it is uploaded; setCreateTime overrides it.
     */
    private long createTime = System.currentTimeMillis();
    private String customSceneDataKey;
    /**
     * LinkedHashMap keeps insertion order, so the values serialize in the order they were added.
     */
    private Map<DimensionType, Object> dimensionDatas = new LinkedHashMap<DimensionType, Object>();

    public MonitorSceneType getSceneType() {
        return sceneType;
    }

    public void setSceneType(MonitorSceneType sceneType) {
        this.sceneType = sceneType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCustomSceneDataKey() {
        return customSceneDataKey;
    }

    public void setCustomSceneDataKey(String customSceneDataKey) {
        this.customSceneDataKey = customSceneDataKey;
    }

    /**
     * A value added again under the same type replaces the earlier one in its place.
     */
    public void addDimensionData(DimensionType dimensionType, Object value) {
        dimensionDatas.put(dimensionType, value);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<DimensionType, Object> getDimensionDatas() {
        return dimensionDatas;
    }

    public void setDimensionDatas(Map<DimensionType, Object> dimensionDatas) {
        // The copy keeps the argument's iteration order; a null argument throws
        // NullPointerException.
        this.dimensionDatas = new LinkedHashMap<DimensionType, Object>(dimensionDatas);
    }
}
