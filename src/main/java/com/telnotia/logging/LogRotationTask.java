/*
 * Deletes .log files in the logger service's directory whose last modification is older than the
 * configured number of days. Each successful deletion is reported to the plugin logger. As a
 * Runnable it does nothing until something runs it.
 */
package com.telnotia.logging;

import com.telnotia.TelnoTiaMgr;

import java.io.File;
import java.util.Arrays;

public class LogRotationTask implements Runnable {

    private final TelnoTiaMgr plugin;
    private final LoggerService loggerService;
    private final int maxLogDays;

    public LogRotationTask(TelnoTiaMgr plugin, int maxLogDays) {
        this.plugin = plugin;
        this.loggerService = plugin.getLoggerService();
        this.maxLogDays = maxLogDays;
    }
    
    /**
     * Takes the day limit from logging.max-log-days in the plugin config, or 30 when the key is
     * absent.
     */
    public LogRotationTask(TelnoTiaMgr plugin, LoggerService loggerService) {
        this.plugin = plugin;
        this.loggerService = loggerService;
        this.maxLogDays = plugin.getConfig().getInt("logging.max-log-days", 30);
    }

    @Override
    public void run() {
        File logDir = loggerService.getLogDirectory();
        // A missing directory, or one with no .log files, ends the run without any action.
        if (!logDir.exists() || !logDir.isDirectory()) {
            return;
        }

        File[] logFiles = logDir.listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            return;
        }

        // The long literals keep the arithmetic in long: 30 days is 2,592,000,000 ms, which
        // exceeds the int range. A file goes only when it was modified strictly before now minus
        // that span.
        long maxAge = System.currentTimeMillis() - (maxLogDays * 24L * 60L * 60L * 1000L);

        Arrays.stream(logFiles)
            .filter(file -> file.lastModified() < maxAge)
            .forEach(file -> {
                // A failed delete is skipped without any message.
                if (file.delete()) {
                    plugin.getLogger().info("Deleted old log file: " + file.getName());
                }
            });
    }
}
