/*
 * Collects optional timing, counter and memory readings under string keys and bundles them with
 * JVM statistics into a report. The recording methods do nothing until enable is called, while
 * generateReport and reset work in either state. A timing pairs startTiming with stopTiming on the
 * same name, and one metrics map holds both timings and memory readings, so both appear as metrics
 * in the report.
 */
package com.telnotia.debug;

import com.telnotia.TelnoTiaMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Debug profiler for tracking plugin performance.
 * Provides timing and memory statistics.
 */
public class DebugProfiler {

    private final TelnoTiaMgr plugin;
    private final Map<String, ProfilerEntry> metrics;
    private final Map<String, AtomicLong> counters;
    private boolean enabled;

    public DebugProfiler(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.metrics = new ConcurrentHashMap<>();
        this.counters = new ConcurrentHashMap<>();
        this.enabled = false;
    }

    /**
     * Enable profiling
     */
    public void enable() {
        this.enabled = true;
        plugin.getLogger().info("Debug profiler enabled");
    }

    /**
     * Disable profiling
     */
    public void disable() {
        this.enabled = false;
        plugin.getLogger().info("Debug profiler disabled");
    }

    /**
     * Start timing a method
     */
    public void startTiming(String name) {
        if (!enabled) return;
        
        // Starting a name again replaces its entry, so overlapping timings under one name keep
        // only the latest start.
        metrics.put(name, new ProfilerEntry(System.nanoTime()));
    }

    /**
     * Stop timing a method
     */
    public void stopTiming(String name) {
        if (!enabled) return;
        
        ProfilerEntry entry = metrics.get(name);
        // Stopping a name that was never started, or that reset has cleared, is ignored.
        if (entry != null) {
            entry.stop();
        }
    }

    /**
     * Increment a counter
     */
    public void increment(String counter) {
        if (!enabled) return;
        
        // computeIfAbsent with an AtomicLong lets concurrent callers share one counter per name
        // without losing increments.
        counters.computeIfAbsent(counter, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Record memory usage
     */
    public void recordMemory(String label) {
        if (!enabled) return;
        
        Runtime runtime = Runtime.getRuntime();
        // Used heap in whole megabytes, truncated: 536870912 total minus 209715200 free gives
        // 327155712 bytes, reported as 312.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        // A start time of 0 marks the entry as a reading, so getDuration returns the stored value
        // instead of a time span.
        ProfilerEntry entry = new ProfilerEntry(0);
        entry.value = used;
        metrics.put(label + "_memory", entry);
    }

    /**
     * Generate profiling report
     */
    public ProfilerReport generateReport() {
        ProfilerReport report = new ProfilerReport();
        
        for (Map.Entry<String, ProfilerEntry> entry : metrics.entrySet()) {
            // Timing metrics are in nanoseconds while memory metrics are in megabytes; both land
            // in the same metric table.
            report.addMetric(entry.getKey(), entry.getValue().getDuration());
        }
        
        for (Map.Entry<String, AtomicLong> entry : counters.entrySet()) {
            report.addCounter(entry.getKey(), entry.getValue().get());
        }
        
        // System stats
        Runtime runtime = Runtime.getRuntime();
        report.setTotalMemory(runtime.totalMemory() / 1024 / 1024);
        report.setFreeMemory(runtime.freeMemory() / 1024 / 1024);
        report.setUsedMemory((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024);
        report.setMaxMemory(runtime.maxMemory() / 1024 / 1024);
        report.setThreadCount(Thread.activeCount());
        report.setUptime(plugin.getUptime());
        
        return report;
    }

    /**
     * Reset all metrics
     */
    public void reset() {
        metrics.clear();
        counters.clear();
    }

    /**
     * Check if profiler is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    private static class ProfilerEntry {
        private final long startTime;
        private long endTime;
        private long value;

        public ProfilerEntry(long startTime) {
            this.startTime = startTime;
            // An end time of 0 means the timing is still running.
            this.endTime = 0;
        }

        public void stop() {
            this.endTime = System.nanoTime();
        }

        public long getDuration() {
            if (startTime == 0) {
                return value; // a reading, not a timing
            }
            if (endTime == 0) {
                // An unstopped timing reports the time elapsed so far, so its value keeps growing
                // from one report to the next.
                return System.nanoTime() - startTime;
            }
            return endTime - startTime;
        }
    }
}
