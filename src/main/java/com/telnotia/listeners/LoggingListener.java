/*
 * Turns join, quit, chat and command events into LogEntry records and passes them to the
 * LoggerService on an async task. Every handler goes through log, which drops the entry when its
 * category is disabled or the player's name is on the whitelist. The handlers run at MONITOR
 * priority, after other listeners have acted on the event.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.config.ConfigManager;
import com.telnotia.model.LogEntry;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Logs joins, quits, chat and commands through the LoggerService, per logging.categories
 */
public class LoggingListener implements Listener {

    private final TelnoTiaMgr plugin;

    public LoggingListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // With IP logging off, the details are an empty string, the same as for a quit.
        String ip = plugin.getConfigManager().shouldLogIPs()
            ? event.getPlayer().getAddress().getAddress().getHostAddress() : "";
        log(event.getPlayer(), "connections", LogEntry.LogType.CONNECTION, "JOIN", ip);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        log(event.getPlayer(), "connections", LogEntry.LogType.CONNECTION, "QUIT", "");
    }

    /**
     * ignoreCancelled skips chat that another listener cancelled. This event fires off the main
     * thread, so log builds the entry there.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        log(event.getPlayer(), "chat", LogEntry.LogType.CHAT, "CHAT", event.getMessage());
    }

    /**
     * Without ignoreCancelled, cancelled commands are logged too.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        ConfigManager config = plugin.getConfigManager();
        // Drops the leading slash and keeps the first word, so /MSG bob hi gives MSG, which the
        // blacklist then matches case-insensitively.
        String label = event.getMessage().substring(1).split(" ")[0];
        if (config.isCommandBlacklistEnabled() && config.getBlacklistedCommands().stream().anyMatch(label::equalsIgnoreCase)) {
            return;
        }
        log(event.getPlayer(), "commands", LogEntry.LogType.COMMAND, "COMMAND", event.getMessage());
    }

    private void log(Player player, String category, LogEntry.LogType type, String action, String details) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isLogCategoryEnabled(category)) {
            return;
        }
        // Whitelisted players are exempt from every category; their name is matched against the
        // configured list.
        if (config.isPlayerWhitelistEnabled() && config.getWhitelistedPlayers().contains(player.getName())) {
            return;
        }
        // The entry is built before the hand-off, so its timestamp is the event time and only the
        // write runs off-thread.
        LogEntry entry = new LogEntry(player.getUniqueId(), player.getName(), type, action, details);
        plugin.getAsyncUtil().runAsync(() -> plugin.getLoggerService().log(entry));
    }
}
