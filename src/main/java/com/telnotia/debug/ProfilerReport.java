/*
 * Collects named metrics, named counters and a set of memory, thread and uptime figures for one
 * profiling report. Both maps keep insertion order, so readers see entries in the order they were
 * added. Adding an existing name replaces its value without moving it. The getters hand out the
 * live maps, not copies.
 */
package com.telnotia.debug;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilerReport {
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private final Map<String, Long> counters = new LinkedHashMap<>();
    /**
     * The four memory figures are each set on their own; used is not computed from total and free
     * here.
     */
    private long totalMemory;
    private long freeMemory;
    private long usedMemory;
    private long maxMemory;
    private int threadCount;
    private long uptime;

    public void addMetric(String name, long value) { metrics.put(name, value); }
    public void addCounter(String name, long value) { counters.put(name, value); }
    public Map<String, Long> getMetrics() { return metrics; }
    public Map<String, Long> getCounters() { return counters; }
    public long getTotalMemory() { return totalMemory; }
    public void setTotalMemory(long totalMemory) { this.totalMemory = totalMemory; }
    public long getFreeMemory() { return freeMemory; }
    public void setFreeMemory(long freeMemory) { this.freeMemory = freeMemory; }
    public long getUsedMemory() { return usedMemory; }
    public void setUsedMemory(long usedMemory) { this.usedMemory = usedMemory; }
    public long getMaxMemory() { return maxMemory; }
    public void setMaxMemory(long maxMemory) { this.maxMemory = maxMemory; }
    public int getThreadCount() { return threadCount; }
    public void setThreadCount(int threadCount) { this.threadCount = threadCount; }
    public long getUptime() { return uptime; }
    public void setUptime(long uptime) { this.uptime = uptime; }
}
