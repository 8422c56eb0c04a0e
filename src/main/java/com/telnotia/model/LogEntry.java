/*
 * Holds one log line: who, what kind, which action, free-text details and an optional world
 * position.
 */
package com.telnotia.model;

import java.util.UUID;

public class LogEntry {
    private long timestamp;
    private UUID playerUuid;
    private String playerName;
    private LogType type;
    private String action;
    private String details;
    private String world;
    private double x;
    private double y;
    private double z;

    /**
     * Stamps the current time at construction, so the entry records when it was created; world
     * stays null and the coordinates stay 0.
     */
    public LogEntry(UUID playerUuid, String playerName, LogType type, String action, String details) {
        this.timestamp = System.currentTimeMillis();
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.type = type;
        this.action = action;
        this.details = details;
    }

    /**
     * Takes the timestamp and position as given instead of reading the clock; this form has no
     * LogType parameter.
     */
    public LogEntry(long timestamp, UUID playerUuid, String playerName, String action, String details,
                    String world, double x, double y, double z) {
        this.timestamp = timestamp;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.action = action;
        this.details = details;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getTimestamp() { return timestamp; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public LogType getType() { return type; }
    public String getAction() { return action; }
    public String getDetails() { return details; }
    public String getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /**
     * LoggingListener tags connections, chat and commands with CONNECTION, CHAT and COMMAND.
     */
    public enum LogType {
        SECURITY,
        CHAT,
        COMMAND,
        CONNECTION
    }
}
