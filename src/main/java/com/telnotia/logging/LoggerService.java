/*
 * Each entry is saved to the storage provider at once and also queued. An asynchronous repeating
 * task drains the queue into a daily file named security-yyyy-MM-dd.log under the plugin's logs
 * folder. The file name is recomputed from the date before every write, so the first write after
 * midnight opens the next day's file. shutdown drains what is still queued on the calling thread
 * and closes the writer, and reload reopens the current day's file.
 */
package com.telnotia.logging;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.LogEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoggerService {

    private final TelnoTiaMgr plugin;
    private final File logDirectory;
    private final Queue<LogEntry> logQueue;
    private final SimpleDateFormat dateFormat;
    /**
     * The writer and the file name are set together by openLogFile. After an open failure the
     * writer stays null and queued lines are dropped until an open succeeds.
     */
    private PrintWriter currentLogWriter;
    private String currentLogFile;

    public LoggerService(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.logDirectory = new File(plugin.getDataFolder(), "logs");
        this.logQueue = new ConcurrentLinkedQueue<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        openLogFile();
        startLogProcessor();
    }

    private void openLogFile() {
        String fileName = "security-" + dateFormat.format(new Date()) + ".log";
        File logFile = new File(logDirectory, fileName);

        // The file is only reopened when the date-based name differs, so calls on the same day
        // reuse the writer. Append mode keeps earlier lines from that day.
        if (!fileName.equals(currentLogFile)) {
            closeLogFile();
            try {
                currentLogWriter = new PrintWriter(new FileWriter(logFile, true));
                currentLogFile = fileName;
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to open log file: " + e.getMessage());
            }
        }
    }

    private void closeLogFile() {
        if (currentLogWriter != null) {
            currentLogWriter.close();
            currentLogWriter = null;
        }
    }

    public void log(LogEntry entry) {
        logQueue.offer(entry);
        // The storage save runs on the caller's thread, while the file line waits for the
        // processor task.
        plugin.getStorageProvider().saveLogEntry(entry);
    }

    public void logSecurity(String action, String details) {
        LogEntry entry = new LogEntry(null, "SYSTEM", LogEntry.LogType.SECURITY, action, details);
        log(entry);
    }

    public void logChat(UUID playerUuid, String message, String details) {
        LogEntry entry = new LogEntry(playerUuid, 
            plugin.getServer().getOfflinePlayer(playerUuid).getName(), 
            LogEntry.LogType.CHAT, "CHAT", message + " | " + details);
        log(entry);
    }

    public void logStaff(UUID staffUuid, String action, String details) {
        LogEntry entry = new LogEntry(staffUuid, 
            plugin.getServer().getOfflinePlayer(staffUuid).getName(), 
            LogEntry.LogType.SECURITY, action, details);
        log(entry);
    }
    
    // Metrics logging
    public void logMetric(String metricName, double value) {
        LogEntry entry = new LogEntry(null, "SYSTEM", LogEntry.LogType.SECURITY,
            "METRIC", metricName + ": " + value);
        log(entry);
    }
    
    public void logMetric(String metricName, long value) {
        LogEntry entry = new LogEntry(null, "SYSTEM", LogEntry.LogType.SECURITY,
            "METRIC", metricName + ": " + value);
        log(entry);
    }
    
    public void reload() {
        // Reopen the current day's log file
        closeLogFile();
        // Clearing the name forces openLogFile to reopen even within the same day.
        currentLogFile = null;
        openLogFile();
    }

    private void startLogProcessor() {
        // Starts after 20 ticks and repeats every 20 ticks off the main thread, writing each entry
        // still queued while the loop runs.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            while (!logQueue.isEmpty()) {
                LogEntry entry = logQueue.poll();
                // poll can return null if the queue empties between the check and the poll.
                if (entry != null) {
                    writeToFile(entry);
                }
            }
        }, 20L, 20L);
    }

    private void writeToFile(LogEntry entry) {
        // Checking the date before each line lets a day change switch files in the middle of a
        // batch.
        openLogFile();
        
        if (currentLogWriter != null) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String logLine = String.format("[%s] [%s] %s - %s: %s",
                timeFormat.format(new Date(entry.getTimestamp())),
                entry.getType(),
                entry.getPlayerName(),
                entry.getAction(),
                entry.getDetails()
            );
            currentLogWriter.println(logLine);
            // Flushing each line puts it in the file without waiting for close.
            currentLogWriter.flush();
        }
    }

    public void shutdown() {
        // Runs on the caller's thread after the timer's batches, so entries still queued are
        // written before the writer closes.
        while (!logQueue.isEmpty()) {
            LogEntry entry = logQueue.poll();
            if (entry != null) {
                writeToFile(entry);
            }
        }
        closeLogFile();
    }

    public File getLogDirectory() {
        return logDirectory;
    }
}
