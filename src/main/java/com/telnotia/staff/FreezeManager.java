/*
 * Tracks which players staff have frozen, as a set of UUIDs held in memory, and notifies both
 * sides and the staff log on each change. toggle picks freeze or unfreeze from the current set
 * membership. handleQuit is the hook that clears a frozen player who leaves and may ban them.
 */
package com.telnotia.staff;

import com.telnotia.TelnoTiaMgr;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class FreezeManager {

    private final TelnoTiaMgr plugin;
    private final Set<UUID> frozen;

    public FreezeManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.frozen = new HashSet<>();
    }

    /**
     * Calling this on a player who is already frozen leaves the set unchanged but repeats the
     * messages and the log entry.
     */
    public void freeze(Player player, Player staff) {
        frozen.add(player.getUniqueId());

        player.sendMessage("§c§l[!] You have been frozen by staff!");
        player.sendMessage("§c§lDo not log out or you will be banned!");
        player.sendMessage("§e§lPlease wait for staff assistance.");

        staff.sendMessage("§aFroze " + player.getName());

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(staff.getUniqueId(), "FREEZE", player.getName());
        }
    }

    public void unfreeze(Player player, Player staff) {
        frozen.remove(player.getUniqueId());

        player.sendMessage("§aYou have been unfrozen. You may continue playing.");
        staff.sendMessage("§aUnfroze " + player.getName());

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(staff.getUniqueId(), "UNFREEZE", player.getName());
        }
    }

    public void toggle(Player player, Player staff) {
        if (isFrozen(player)) {
            unfreeze(player, staff);
        } else {
            freeze(player, staff);
        }
    }

    public boolean isFrozen(Player player) {
        return frozen.contains(player.getUniqueId());
    }

    public boolean isFrozen(UUID uuid) {
        return frozen.contains(uuid);
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the live set.
     */
    public Set<UUID> getFrozen() {
        return new HashSet<>(frozen);
    }

    public void handleQuit(UUID uuid) {
        if (frozen.contains(uuid)) {
            frozen.remove(uuid);

            // The setting defaults to true, so a missing key still bans; the ban runs as the
            // console, using the name the server has on record for the UUID.
            if (plugin.getConfigManager().getConfig().getBoolean("freeze.banOnLogout", true)) {
                plugin.getServer().dispatchCommand(
                        plugin.getServer().getConsoleSender(),
                        "ban " + plugin.getServer().getOfflinePlayer(uuid).getName() + " Logged out while frozen"
                );
            }
        }
    }
}
