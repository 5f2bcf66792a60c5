/*
 * Buffers timestamped CPU-ratio samples per process id between the local sampling task, which adds
 * them, and the collect task, which drains them. Both methods are synchronized on the class, so
 * adds and drains from different scheduler threads never interleave on the shared map.
 */
package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.model.data.MonitorSceneType;
import com.dornemex.bos.qing.monitor.model.data.SceneData;
import com.dornemex.bos.qing.monitor.model.dimension.DimensionType;
import com.sun.tools.javac.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuUseRatioCache {
	/**
	 * The key is the process id, and each list holds (capture time in ms, ratio) pairs in
	 * insertion order.
	 */
	private static Map<String, List<Pair<Long, Double>>> processCpuTimeAndRatios = new HashMap<String, List<Pair<Long, Double>>>();

	public static synchronized void cacheCpuRatio(String processId, double ratio) {
		long currentTime = System.currentTimeMillis();
		List<Pair<Long, Double>> cpuCaches = processCpuTimeAndRatios.get(processId);
		if (null == cpuCaches) {
			cpuCaches = new ArrayList<Pair<Long, Double>>();
			processCpuTimeAndRatios.put(processId, cpuCaches);
		}
		cpuCaches.add(new Pair<Long, Double>(currentTime, ratio));
	}

	/**
	 * Removes the whole list under the lock and turns each pair into one CPU scene stamped with
	 * its capture time, so three samples yield three scenes; an unknown id yields an empty list,
	 * not null.
	 */
	public static synchronized List<SceneData> drainToSceneDatas(String processId) {
		List<SceneData> sceneDatas = new ArrayList<SceneData>();
		List<Pair<Long, Double>> cpuCaches = processCpuTimeAndRatios.remove(processId);
		if (null == cpuCaches) {
			return sceneDatas;
		}
		
		for (Pair<Long, Double> p : cpuCaches) {
			SceneData sceneData = new SceneData();
			sceneData.setSceneType(MonitorSceneType.CPU);
			sceneData.addDimensionData(DimensionType.CPU_USE_RATIO, p.snd);
			sceneData.setCreateTime(p.fst);
			sceneDatas.add(sceneData);
		}
		return sceneDatas;
	}
}
