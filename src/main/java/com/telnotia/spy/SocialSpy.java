/*
 * Copies private messages between two players to staff who have social spying on, tracked in a
 * concurrent set of UUIDs. Both toggle methods flip that same set, so they can be mixed freely.
 */
package com.telnotia.spy;

import com.telnotia.TelnoTiaMgr;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class SocialSpy {

    private final TelnoTiaMgr plugin;
    private final Set<UUID> enabled;

    public SocialSpy(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.enabled = ConcurrentHashMap.newKeySet();
    }

    public void toggle(Player player) {
        if (enabled.contains(player.getUniqueId())) {
            enabled.remove(player.getUniqueId());
            player.sendMessage("§aSocialSpy disabled");
        } else {
            enabled.add(player.getUniqueId());
            player.sendMessage("§aSocialSpy enabled");
        }
    }

    /**
     * Same flip as toggle but without messaging anyone; returns true when spying is now on and
     * false when it was just switched off.
     */
    public boolean toggleSocialSpy(UUID uuid) {
        if (enabled.contains(uuid)) {
            enabled.remove(uuid);
            return false;
        } else {
            enabled.add(uuid);
            return true;
        }
    }

    public boolean isEnabled(UUID uuid) {
        return enabled.contains(uuid);
    }

    public void broadcastMessage(Player sender, Player recipient, String message) {
        String formatted = "§7[SS] §e" + sender.getName() + " §7-> §e" + recipient.getName() + "§7: §f" + message;

        // Sender and recipient are both left out, so a spy who is part of the conversation gets no
        // duplicate copy; unlike command spying, there is no exempt permission for the sender.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> enabled.contains(p.getUniqueId()))
            .filter(p -> !p.equals(sender) && !p.equals(recipient))
            .filter(p -> p.hasPermission("unified.socialspy"))
            .forEach(p -> p.sendMessage(formatted));
    }

    public Set<UUID> getEnabled() {
        return enabled;
    }
}
