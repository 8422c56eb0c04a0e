/*
 * Tracks one player's name, current address, every distinct address seen, and first and last join
 * times.
 */
package com.telnotia.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerIPData {
    private UUID uuid;
    private String username;
    private String currentIP;
    private List<String> ipHistory;
    private long firstJoin;
    private long lastJoin;

    /**
     * Starts with an empty history; currentIP and the join times stay null and 0 until set.
     */
    public PlayerIPData(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.ipHistory = new ArrayList<>();
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getCurrentIP() { return currentIP; }
    public void setCurrentIP(String currentIP) { this.currentIP = currentIP; }
    public List<String> getIpHistory() { return ipHistory; }
    public long getFirstJoin() { return firstJoin; }
    public void setFirstJoin(long firstJoin) { this.firstJoin = firstJoin; }
    public long getLastJoin() { return lastJoin; }
    public void setLastJoin(long lastJoin) { this.lastJoin = lastJoin; }

    /**
     * Skips addresses already present, so the history keeps each IP once, in first-seen order; it
     * does not change currentIP.
     */
    public void addIP(String ip) {
        if (!ipHistory.contains(ip)) {
            ipHistory.add(ip);
        }
    }
}
