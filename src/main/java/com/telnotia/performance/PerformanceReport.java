/*
 * Carries one set of server performance figures, as returned by PerformanceMonitor.generateReport,
 * to callers such as TPSCmd, which reads each field once to print /tps.
 */
package com.telnotia.performance;

public class PerformanceReport {
    /**
     * Current tick rate; TPSCmd prints it and the three averages with two decimals.
     */
    private double currentTPS;
    /**
     * TPSCmd labels these three as the 1, 5 and 15 minute averages.
     */
    private double average1m;
    private double average5m;
    private double average15m;
    /**
     * TPSCmd prints the three heap figures with an MB suffix, so they are read as megabytes.
     */
    private long heapUsed;
    private long heapMax;
    private long heapCommitted;
    /**
     * A whole-number percentage, which the monitor also uses to pick the memory color.
     */
    private int heapPercent;
    /**
     * Live, daemon and peak thread counts, printed side by side.
     */
    private int threadCount;
    private int daemonThreadCount;
    private int peakThreadCount;
    /**
     * Online and maximum players, printed as online/max.
     */
    private int onlinePlayers;
    private int maxPlayers;
    private int worldCount;
    /**
     * Milliseconds: TPSCmd splits it into hours, minutes and seconds with TimeUnit.MILLISECONDS.
     */
    private long uptime;

    public double getCurrentTPS() { return currentTPS; }
    public void setCurrentTPS(double currentTPS) { this.currentTPS = currentTPS; }
    public double getAverage1m() { return average1m; }
    public void setAverage1m(double average1m) { this.average1m = average1m; }
    public double getAverage5m() { return average5m; }
    public void setAverage5m(double average5m) { this.average5m = average5m; }
    public double getAverage15m() { return average15m; }
    public void setAverage15m(double average15m) { this.average15m = average15m; }
    public long getHeapUsed() { return heapUsed; }
    public void setHeapUsed(long heapUsed) { this.heapUsed = heapUsed; }
    public long getHeapMax() { return heapMax; }
    public void setHeapMax(long heapMax) { this.heapMax = heapMax; }
    public long getHeapCommitted() { return heapCommitted; }
    public void setHeapCommitted(long heapCommitted) { this.heapCommitted = heapCommitted; }
    public int getHeapPercent() { return heapPercent; }
    public void setHeapPercent(int heapPercent) { this.heapPercent = heapPercent; }
    public int getThreadCount() { return threadCount; }
    public void setThreadCount(int threadCount) { this.threadCount = threadCount; }
    public int getDaemonThreadCount() { return daemonThreadCount; }
    public void setDaemonThreadCount(int daemonThreadCount) { this.daemonThreadCount = daemonThreadCount; }
    public int getPeakThreadCount() { return peakThreadCount; }
    public void setPeakThreadCount(int peakThreadCount) { this.peakThreadCount = peakThreadCount; }
    public int getOnlinePlayers() { return onlinePlayers; }
    public void setOnlinePlayers(int onlinePlayers) { this.onlinePlayers = onlinePlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public int getWorldCount() { return worldCount; }
    public void setWorldCount(int worldCount) { this.worldCount = worldCount; }
    public long getUptime() { return uptime; }
    public void setUptime(long uptime) { this.uptime = uptime; }
}
