/*
 * Records who changed which block and when, and replays those records to undo changes. Each log
 * method snapshots the player, location and material on the calling thread, then passes the entry
 * to a background task that writes it through the plugin's storage provider. Lookups turn a
 * relative window into a cutoff time and query storage on the caller's thread. Rollback and
 * restore run their query on a background task, then switch to the main thread to change blocks,
 * since Bukkit world edits must happen there.
 */
package com.telnotia.coreprotect;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * CoreProtect-style block logging system.
 * Logs block placements, breaks and interactions.
 */
public class BlockLogger {

    private final TelnoTiaMgr plugin;

    public BlockLogger(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    /**
     * Log a block place event
     */
    public void logBlockPlace(Player player, Block block) {
        BlockLogEntry entry = new BlockLogEntry();
        entry.setAction(BlockAction.PLACE);
        entry.setPlayerId(player.getUniqueId());
        entry.setPlayerName(player.getName());
        entry.setLocation(block.getLocation());
        entry.setMaterial(block.getType());
        // The full state string lets rollback and restore rebuild properties such as facing, not
        // just the material.
        entry.setBlockData(block.getBlockData().getAsString());
        entry.setTimestamp(System.currentTimeMillis());
        
        saveEntry(entry);
    }

    /**
     * Log a block break event
     */
    public void logBlockBreak(Player player, Block block) {
        BlockLogEntry entry = new BlockLogEntry();
        entry.setAction(BlockAction.BREAK);
        entry.setPlayerId(player.getUniqueId());
        entry.setPlayerName(player.getName());
        entry.setLocation(block.getLocation());
        entry.setMaterial(block.getType());
        entry.setBlockData(block.getBlockData().getAsString());
        entry.setTimestamp(System.currentTimeMillis());
        
        saveEntry(entry);
    }

    /**
     * Log an interaction event
     */
    public void logInteraction(Player player, Block block, String interactionType) {
        BlockLogEntry entry = new BlockLogEntry();
        entry.setAction(BlockAction.INTERACT);
        entry.setPlayerId(player.getUniqueId());
        entry.setPlayerName(player.getName());
        entry.setLocation(block.getLocation());
        entry.setMaterial(block.getType());
        // Here the block data field holds the interaction label, not a state string; rollback and
        // restore never parse it because they act only on PLACE and BREAK entries.
        entry.setBlockData(interactionType);
        entry.setTimestamp(System.currentTimeMillis());
        
        saveEntry(entry);
    }

    /**
     * Save a log entry asynchronously
     */
    private void saveEntry(BlockLogEntry entry) {
        // The provider is checked inside the task, so an entry whose write runs while the provider
        // is null is dropped.
        plugin.getAsyncUtil().runAsync(() -> {
            if (plugin.getStorageProvider() != null) {
                plugin.getStorageProvider().saveBlockLog(entry);
            }
        });
    }

    /**
     * Look up block changes at a location and time
     */
    public List<BlockLogEntry> lookup(Location location, int radius, long timeAgo) {
        // With no storage provider, callers get an empty list rather than null.
        if (plugin.getStorageProvider() == null) return new ArrayList<>();
        
        // Converts the relative window into an absolute cutoff: with timeAgo 3600000 and the clock
        // at 10000000, entries from 6400000 onward are requested.
        long startTime = System.currentTimeMillis() - timeAgo;
        return plugin.getStorageProvider().lookupBlockLogs(location, radius, startTime);
    }

    /**
     * Look up block changes by player
     */
    public List<BlockLogEntry> lookupPlayer(UUID playerId, long timeAgo) {
        if (plugin.getStorageProvider() == null) return new ArrayList<>();
        
        long startTime = System.currentTimeMillis() - timeAgo;
        return plugin.getStorageProvider().lookupPlayerBlockLogs(playerId, startTime);
    }

    /**
     * Rollback blocks changed by a player
     */
    public void rollback(UUID playerId, long time) {
        plugin.getAsyncUtil().runAsync(() -> {
            // The query runs on the background thread; only its result list crosses over to the
            // main-thread task.
            List<BlockLogEntry> entries = lookupPlayer(playerId, time);
            
            plugin.getAsyncUtil().runSync(() -> {
                for (BlockLogEntry entry : entries) {
                    Location loc = entry.getLocation();
                    // Entries whose location has no world are skipped.
                    if (loc.getWorld() == null) continue;
                    
                    Block block = loc.getBlock();
                    
                    // Revert the change
                    if (entry.getAction() == BlockAction.PLACE) {
                        // A placement is undone by clearing the block to air; INTERACT entries and
                        // the other actions are left alone.
                        block.setType(Material.AIR);
                    } else if (entry.getAction() == BlockAction.BREAK) {
                        // Setting the material first gives the block a default state, which the
                        // saved string then refines; if parsing throws, the block keeps the
                        // material in its default state.
                        block.setType(entry.getMaterial());
                        if (entry.getBlockData() != null) {
                            try {
                                BlockData data = plugin.getServer().createBlockData(entry.getBlockData());
                                block.setBlockData(data);
                            } catch (Exception e) {
                                // Invalid block data
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * Restore blocks broken within a radius of a location
     */
    public void restore(Location location, int radius, long time) {
        plugin.getAsyncUtil().runAsync(() -> {
            List<BlockLogEntry> entries = lookup(location, radius, time);
            
            plugin.getAsyncUtil().runSync(() -> {
                for (BlockLogEntry entry : entries) {
                    Location loc = entry.getLocation();
                    if (loc.getWorld() == null) continue;
                    
                    Block block = loc.getBlock();
                    
                    // Unlike rollback, restore only rebuilds broken blocks; placements in the area
                    // stay.
                    if (entry.getAction() == BlockAction.BREAK) {
                        block.setType(entry.getMaterial());
                        if (entry.getBlockData() != null) {
                            try {
                                BlockData data = plugin.getServer().createBlockData(entry.getBlockData());
                                block.setBlockData(data);
                            } catch (Exception e) {
                                // Invalid block data
                            }
                        }
                    }
                }
            });
        });
    }
}
