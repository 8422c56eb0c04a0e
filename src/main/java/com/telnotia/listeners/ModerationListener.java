/*
 * Enforces bans and mutes from the punishment manager. Pre-login refuses banned UUIDs with a
 * formatted ban message, and chat cancels messages from muted players and tells them the reason
 * and the remaining time. Both handlers return immediately when the punishment manager is absent.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.Punishment;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Event listener for moderation-related events (bans, mutes)
 */
public class ModerationListener implements Listener {

    private final TelnoTiaMgr plugin;

    public ModerationListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        if (plugin.getPunishmentManager() == null) {
            return;
        }
        
        // Check if player is banned
        if (plugin.getPunishmentManager().isBanned(event.getUniqueId())) {
            // The login is refused only when an active ban record is actually found; if none is
            // returned, the login proceeds.
            Punishment ban = plugin.getPunishmentManager().getActiveBan(event.getUniqueId());
            if (ban != null) {
                // The ban's own issuer name is passed in for the message formatting.
                String message = plugin.getPunishmentManager().formatBanMessage(ban, ban.getIssuerName());
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, message);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (plugin.getPunishmentManager() == null) {
            return;
        }
        
        // Check if player is muted
        if (plugin.getPunishmentManager().isMuted(event.getPlayer().getUniqueId())) {
            // Cancelling comes before the record lookup, so the message is suppressed even when no
            // mute record is found; the player then just sees the short notice.
            event.setCancelled(true);
            
            Punishment mute = plugin.getPunishmentManager().getActiveMute(event.getPlayer().getUniqueId());
            if (mute != null) {
                event.getPlayer().sendMessage("§cYou are muted!");
                event.getPlayer().sendMessage("§7Reason: §f" + mute.getReason());
                
                if (!mute.isPermanent()) {
                    // Remaining time is in milliseconds. For example, an expiry at 1,000,000 with
                    // the clock at 400,000 passes 600,000 to formatDuration.
                    long remaining = mute.getExpiresAt() - System.currentTimeMillis();
                    event.getPlayer().sendMessage("§7Expires in: §f" + 
                        plugin.getPunishmentManager().formatDuration(remaining));
                } else {
                    event.getPlayer().sendMessage("§7Duration: §fPermanent");
                }
            } else {
                event.getPlayer().sendMessage("§cYou are muted!");
            }
        }
    }
}
