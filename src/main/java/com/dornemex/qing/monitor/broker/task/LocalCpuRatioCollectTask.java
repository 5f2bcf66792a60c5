/*
 * Samples a local service process's CPU use by running top once in batch mode for its process id.
 * It parses the %CPU column, divides by the processor count, rounds to two decimals and caches the
 * value in CpuUseRatioCache. Any failure to run or parse top yields -1, which run treats as no
 * sample.
 */
package com.dornemex.qing.monitor.broker.task;

import com.dornemex.bos.qing.monitor.model.ServiceInfo;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCpuRatioCollectTask implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(BaseJmxCollectTask.class);
	protected ServiceInfo serviceInfo;
	private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

	public LocalCpuRatioCollectTask(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	@Override
	public void run() {
		// get service process id
		String processId = serviceInfo.getRuntimeInfo().getProcessId();
		if (serviceInfo.getRuntimeInfo().getProcessId().isEmpty()) {
			logger.warn("server is not running,cpu ratio task not execute");
			return;
		}

		double totalCpuUseRatio = getCpuUseRatio();
		if (totalCpuUseRatio < 0.0) {
			return;
		}

		// cpu ratio
		double avgRatioEachProcessor = totalCpuUseRatio / AVAILABLE_PROCESSORS;
		BigDecimal bigDecimal = new BigDecimal(avgRatioEachProcessor);
		double newValue = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue();
		CpuUseRatioCache.cacheCpuRatio(processId, newValue);
	}

	private double getCpuUseRatio() {
		// read cpu info by top cmd
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "top", "-b", "-n", "1", "-p", serviceInfo.getRuntimeInfo().getProcessId() });
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String line;
			String headLine = null;
			String dataLine = null;
			while ((line = input.readLine()) != null) {
				// The header row starts with PID, and the row right after it is the one process
				// asked for with -p.
				if (line.trim().startsWith("PID")) {
					headLine = line;
					dataLine = input.readLine(); // get cpu info line
					break;
				}
			}
			input.close();
			ir.close();

			if (headLine == null || dataLine == null) {
				return -1;
			}

			// get cpu ratio
			int cpuBeginIndex = headLine.indexOf("%CPU"); // %CPU 下一个必定为 %MEM
			int cpuEndIndex = headLine.indexOf("%MEM", cpuBeginIndex);
			// Values sit right-aligned under their headers, so the slice runs from one character
			// before %CPU to one before %MEM and is then trimmed. A data line too short for that
			// throws, is caught below and gives -1.
			String cpuData = dataLine.substring(cpuBeginIndex - 1, cpuEndIndex - 1).trim();
			try {
				return Double.valueOf(cpuData);
			} catch (NumberFormatException e) {
				logger.error(
						"read cpu ratio error,headline:" + headLine + ", dataLine:" + dataLine + ":" + e.getLocalizedMessage());
			}
		} catch (Exception e) {
			logger.warn("execute top cmd for cpu error:" + e.getMessage());
		} finally {
			// Ends top and closes its three streams, on every path out of the try.
			if (process != null) {
				process.destroy();
			}
		}
		// This is reached after a parse error or any exception; the negative value tells run to
		// cache nothing.
		return -1;
	}
}
