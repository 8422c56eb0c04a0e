/*
 * Refuses a login before the join when the connecting IP has an IP ban, putting the ban's reason
 * into the configured kick message in place of %reason%.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.IPBan;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class IPBanListener implements Listener {

    private final TelnoTiaMgr plugin;

    public IPBanListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();

        // The lookup key is the textual host address, and getIPBan is only called after isIPBanned
        // reports a ban for that key.
        if (plugin.getBanManager().isIPBanned(ip)) {
            IPBan ban = plugin.getBanManager().getIPBan(ip);
            String message = plugin.getConfigManager().getIPBanKickMessage()
                .replace("%reason%", ban.getReason());

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, message);
        }
    }
}
