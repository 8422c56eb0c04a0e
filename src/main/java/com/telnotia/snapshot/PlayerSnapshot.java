/*
 * Holds one player's state captured at a moment, from identity and address history to inventory,
 * punishments, playtime and a trust score, as a plain mutable bean with one getter and setter per
 * field. Nothing in it fills, validates or copies values: the code that builds a snapshot sets
 * each field, and readers get them back unchanged.
 */
package com.telnotia.snapshot;

import com.telnotia.model.Punishment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class PlayerSnapshot {
    private UUID uuid;
    private String name;
    private long timestamp;
    private String currentIp;
    /**
     * The list fields start as empty lists rather than null, so a snapshot that was never filled
     * still gives lists that can be iterated.
     */
    private List<String> ipHistory = new ArrayList<>();
    private String location;
    private String gameMode;
    private double health;
    private int foodLevel;
    private int level;
    private List<ItemStack> inventory = new ArrayList<>();
    private List<Punishment> punishmentHistory = new ArrayList<>();
    private long playtime;
    private int trustScore;

    public UUID getUuid() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getCurrentIp() { return currentIp; }
    public void setCurrentIp(String currentIp) { this.currentIp = currentIp; }
    /**
     * The list getters and setters hand over the list object itself. Edits made through a returned
     * list change the snapshot, and a setter keeps the caller's list, so later changes to that
     * list show here. Passing null replaces the empty default with null.
     */
    public List<String> getIpHistory() { return ipHistory; }
    public void setIpHistory(List<String> ipHistory) { this.ipHistory = ipHistory; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getGameMode() { return gameMode; }
    public void setGameMode(String gameMode) { this.gameMode = gameMode; }
    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public List<ItemStack> getInventory() { return inventory; }
    public void setInventory(List<ItemStack> inventory) { this.inventory = inventory; }
    public List<Punishment> getPunishmentHistory() { return punishmentHistory; }
    public void setPunishmentHistory(List<Punishment> punishmentHistory) { this.punishmentHistory = punishmentHistory; }
    public long getPlaytime() { return playtime; }
    public void setPlaytime(long playtime) { this.playtime = playtime; }
    public int getTrustScore() { return trustScore; }
    public void setTrustScore(int trustScore) { this.trustScore = trustScore; }
}
