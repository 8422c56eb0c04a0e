/*
 * Tracks one player's accumulated playtime and session state. startSession records the start time,
 * increments the session count and marks the player online. endSession adds the elapsed
 * milliseconds to the total, clears the start time and records last seen. The two calls must
 * alternate for each session to be counted exactly once.
 */
package com.telnotia.model;

import java.util.UUID;

public class PlaytimeData {
    private UUID uuid;
    private String username;
    private long totalPlaytime;
    /**
     * Zero means no session is open. It starts at zero because the constructor leaves the default,
     * and endSession resets it to zero.
     */
    private long sessionStart;
    private long lastSeen;
    /**
     * Set at construction; none of the methods here update it afterwards.
     */
    private long lastActivity;
    private boolean online;
    private int sessionCount;

    public PlaytimeData(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.totalPlaytime = 0;
        this.sessionCount = 0;
        this.lastSeen = System.currentTimeMillis();
        this.lastActivity = System.currentTimeMillis();
        this.online = false;
    }

    public UUID getUuid() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public long getTotalPlaytime() { return totalPlaytime; }
    public void setTotalPlaytime(long totalPlaytime) { this.totalPlaytime = totalPlaytime; }

    public long getSessionStart() { return sessionStart; }
    public void setSessionStart(long sessionStart) { this.sessionStart = sessionStart; }

    public long getLastSeen() { return lastSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    public long getLastActivity() { return lastActivity; }
    public void setLastActivity(long lastActivity) { this.lastActivity = lastActivity; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    public int getSessionCount() { return sessionCount; }
    public void setSessionCount(int sessionCount) { this.sessionCount = sessionCount; }

    public void addPlaytime(long amount) {
        this.totalPlaytime += amount;
    }

    public void startSession() {
        this.sessionStart = System.currentTimeMillis();
        this.sessionCount += 1;
        this.online = true;
    }

    /**
     * The sessionStart > 0 guard makes a repeated call harmless. After startSession at 1,000 and
     * endSession at 61,000, the total grows by 60,000 ms; a second endSession only refreshes
     * lastSeen and the online flag.
     */
    public void endSession() {
        if (sessionStart > 0) {
            long sessionTime = System.currentTimeMillis() - sessionStart;
            totalPlaytime += sessionTime;
            sessionStart = 0;
        }
        this.lastSeen = System.currentTimeMillis();
        this.online = false;
    }
}
