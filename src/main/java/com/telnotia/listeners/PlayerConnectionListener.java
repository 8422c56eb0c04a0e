/*
 * On join, records the player's IP, checks for alternate accounts, and starts a playtime session.
 * On quit, it ends that session.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {

    private final TelnoTiaMgr plugin;

    public PlayerConnectionListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    /**
     * Alt detection sits inside the IP tracker check, so it never runs when that tracker is
     * absent. LOWEST priority puts this work ahead of join handlers at higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getIPTracker() != null) {
            plugin.getIPTracker().trackPlayer(event.getPlayer());
            if (plugin.getAltDetector() != null) {
                plugin.getAltDetector().checkForAlts(event.getPlayer());
            }
        }
        
        // Start session for playtime tracking
        if (plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().startSession(event.getPlayer());
        }
    }

    /**
     * MONITOR priority ends the session after every other quit handler has run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // End session for playtime tracking
        if (plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().endSession(event.getPlayer());
        }
    }
}
