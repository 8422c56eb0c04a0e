/*
 * Tracks vanished players by UUID in a concurrent set and keeps Bukkit's per-viewer visibility in
 * step with it. vanish and unvanish change the set, hide or show the player to those online,
 * message the player and log a staff action when a logger service exists. handleJoin has to run
 * for each joining player: it hides a vanished joiner and, unless the joiner holds
 * unified.vanish.see, hides every vanished player from them. The set is filled only by vanish and
 * held only in this object's memory.
 */
package com.telnotia.vanish;

import com.telnotia.TelnoTiaMgr;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class VanishManager {

    private final TelnoTiaMgr plugin;
    private final Set<UUID> vanished;

    public VanishManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.vanished = ConcurrentHashMap.newKeySet();
    }

    public void vanish(Player player) {
        vanished.add(player.getUniqueId());
        hideFromOthers(player);
        player.sendMessage("§aYou are now vanished.");

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(player.getUniqueId(), "VANISH", "");
        }
    }

    public void unvanish(Player player) {
        vanished.remove(player.getUniqueId());
        // Shows the player to every online viewer, including viewers who could already see them,
        // so none is left hiding them.
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            other.showPlayer(plugin, player);
        }
        player.sendMessage("§cYou are no longer vanished.");

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(player.getUniqueId(), "UNVANISH", "");
        }
    }

    public boolean isVanished(Player player) {
        return vanished.contains(player.getUniqueId());
    }

    private void hideFromOthers(Player player) {
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (!other.equals(player) && !other.hasPermission("unified.vanish.see")) {
                other.hidePlayer(plugin, player);
            }
        }
    }

    public void handleJoin(Player player) {
        if (vanished.contains(player.getUniqueId())) {
            hideFromOthers(player);
        }
        if (player.hasPermission("unified.vanish.see")) {
            return;
        }
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (vanished.contains(other.getUniqueId()) && !other.equals(player)) {
                player.hidePlayer(plugin, other);
            }
        }
    }

    public boolean hasNoPickup(UUID uuid) {
        return vanished.contains(uuid);
    }

    public boolean hasSilentChest(UUID uuid) {
        return vanished.contains(uuid);
    }
}
