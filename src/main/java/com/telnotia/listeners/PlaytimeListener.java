/*
 * Starts a playtime session when a player joins and ends it when they quit, both at default
 * priority and only when a playtime tracker exists.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener for tracking player joins/leaves for playtime tracking
 */
public class PlaytimeListener implements Listener {

    private final TelnoTiaMgr plugin;

    public PlaytimeListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().startSession(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().endSession(event.getPlayer());
        }
    }
}
