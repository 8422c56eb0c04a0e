/*
 * Samples server ticks per second once a second into a 900-slot ring buffer, then averages the
 * newest samples and combines them with heap, thread, player, world and uptime figures into one
 * report. The constructor starts the sampling task, so history builds up from the moment the
 * monitor is created. The timer task writes tpsHistory and tpsIndex off the main thread while
 * getAverageTPS reads them, with no locking. Two helpers map a TPS value or a heap percentage to a
 * chat color code.
 */
package com.telnotia.performance;

import com.telnotia.TelnoTiaMgr;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;

public class PerformanceMonitor {
    private final TelnoTiaMgr plugin;
    private final MemoryMXBean memoryBean;
    private final ThreadMXBean threadBean;
    private double[] tpsHistory;
    private int tpsIndex;
    
    public PerformanceMonitor(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.tpsHistory = new double[900]; // one sample a second, for the 15-minute average
        this.tpsIndex = 0;
        
        startMonitoring();
    }
    
    private void startMonitoring() {
        // Both the delay and the period are 20 ticks, so on a server running at 20 ticks per
        // second the first sample comes after one second and one follows each second.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            double tps = getCurrentTPS();
            tpsHistory[tpsIndex] = tps;
            // Wraps after slot 899 back to 0, so each new sample overwrites the oldest one and the
            // buffer always holds at most the last 900 seconds.
            tpsIndex = (tpsIndex + 1) % tpsHistory.length;
        }, 20L, 20L);
    }
    
    public double getCurrentTPS() {
        // Reads the server's recent TPS through reflection; falls back to 20 when unavailable
        try {
            Object server = plugin.getServer().getClass().getMethod("getServer").invoke(plugin.getServer());
            double[] recentTps = (double[]) server.getClass().getField("recentTps").get(server);
            // Only the first entry of the array is used, capped at 20 so a value above 20 reports
            // as 20; any reflective failure or bad cast lands in the catch below.
            return Math.min(20.0, recentTps[0]);
        } catch (Exception e) {
            return 20.0;
        }
    }
    
    public double getAverageTPS(int seconds) {
        // Requests longer than the buffer are cut to 900 samples, and a count of zero or less
        // skips the loop and falls back to the current TPS.
        int count = Math.min(seconds, tpsHistory.length);
        double sum = 0;
        int samples = 0;
        
        // The last samples taken, newest first; slots not yet sampled since start-up hold 0 and are left out
        for (int i = 1; i <= count; i++) {
            // Walks backwards from the slot before tpsIndex; with tpsIndex 3, i=1 reads slot 2
            // (newest) and i=5 reads (3-5+900)%900 = slot 898.
            double tps = tpsHistory[(tpsIndex - i + tpsHistory.length) % tpsHistory.length];
            if (tps > 0) {
                sum += tps;
                samples++;
            }
        }
        
        // Averages only the nonzero samples, so shortly after start-up a 60-second request with 10
        // samples summing to 195 returns 19.5.
        return samples == 0 ? getCurrentTPS() : sum / samples;
    }
    
    public PerformanceReport generateReport() {
        PerformanceReport report = new PerformanceReport();
        
        report.setCurrentTPS(getCurrentTPS());
        report.setAverage1m(getAverageTPS(60));
        report.setAverage5m(getAverageTPS(300));
        report.setAverage15m(getAverageTPS(900));
        
        // Integer division turns bytes into whole mebibytes, dropping any remainder.
        long heapUsed = memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024);
        long heapMax = memoryBean.getHeapMemoryUsage().getMax() / (1024 * 1024);
        long heapCommitted = memoryBean.getHeapMemoryUsage().getCommitted() / (1024 * 1024);
        
        report.setHeapUsed(heapUsed);
        report.setHeapMax(heapMax);
        report.setHeapCommitted(heapCommitted);
        // The ratio is computed in double and truncated, so 512 MiB used of 2048 gives 25.
        report.setHeapPercent((int) (heapUsed * 100.0 / heapMax));
        
        report.setThreadCount(threadBean.getThreadCount());
        report.setDaemonThreadCount(threadBean.getDaemonThreadCount());
        report.setPeakThreadCount(threadBean.getPeakThreadCount());
        
        report.setOnlinePlayers(plugin.getServer().getOnlinePlayers().size());
        report.setMaxPlayers(plugin.getServer().getMaxPlayers());
        report.setWorldCount(plugin.getServer().getWorlds().size());
        
        report.setUptime(plugin.getUptime());
        
        return report;
    }
    
    /**
     * Bounds are inclusive from the top: 19.0 and above gets the first code, 18.5 the second, 15.0
     * the third, and anything under 15 the last.
     */
    public String getTPSColor(double tps) {
        if (tps >= 19.0) return "§a";
        if (tps >= 17.0) return "§e";
        if (tps >= 15.0) return "§6";
        return "§c";
    }
    
    /**
     * Bounds are exclusive, so exactly 60 falls into the second band and 90 or more gets the last
     * code.
     */
    public String getMemoryColor(int percent) {
        if (percent < 60) return "§a";
        if (percent < 80) return "§e";
        if (percent < 90) return "§6";
        return "§c";
    }
}
