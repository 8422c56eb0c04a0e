/*
 * Holds one logged block change as flat fields, with the action as a BlockAction and the block
 * type as a material name. It converts between those fields and Bukkit Location and Material
 * objects on demand.
 */
package com.telnotia.coreprotect;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;

/**
 * One logged block change. Keeps the world by name and plain coordinates so that it can be stored as JSON.
 */
public class BlockLogEntry {
    private long timestamp;
    private UUID playerUuid;
    private String playerName;
    private BlockAction action;
    private String world;
    private int x;
    private int y;
    private int z;
    private String blockType;
    private String blockData;

    /**
     * Leaves every field at its default: zero coordinates and time, and null strings, UUID and
     * action.
     */
    public BlockLogEntry() {
    }

    public BlockLogEntry(long timestamp, UUID playerUuid, String playerName, String action, String world,
                         int x, int y, int z, String blockType, String blockData) {
        this.timestamp = timestamp;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        // The action arrives as a string and must exactly match a BlockAction constant name.
        // Enum.valueOf throws IllegalArgumentException for any other name and NullPointerException
        // for null.
        this.action = BlockAction.valueOf(action);
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockType = blockType;
        this.blockData = blockData;
    }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public UUID getPlayerUuid() { return playerUuid; }
    public void setPlayerId(UUID playerId) { this.playerUuid = playerId; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public BlockAction getAction() { return action; }
    public void setAction(BlockAction action) { this.action = action; }
    public String getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public String getBlockType() { return blockType; }
    public String getBlockData() { return blockData; }
    public void setBlockData(String blockData) { this.blockData = blockData; }

    public Location getLocation() {
        // Looks the world up by name on each call; Bukkit.getWorld gives null when no world of
        // that name is loaded, and the Location then has a null world.
        return new Location(Bukkit.getWorld(world), x, y, z);
    }

    public void setLocation(Location location) {
        // Only block coordinates are kept: getBlockX and the like floor the position, so x = -0.5
        // is stored as -1.
        this.world = location.getWorld().getName();
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
    }

    public Material getMaterial() {
        // matchMaterial returns null when the stored name matches no material.
        return Material.matchMaterial(blockType);
    }

    public void setMaterial(Material material) {
        // Stores the enum name, which matchMaterial accepts back in getMaterial.
        this.blockType = material.name();
    }
}
