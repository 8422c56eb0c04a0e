/*
 * Relays commands run by players to staff who have switched command spying on. toggle flips a
 * player's membership in a concurrent set of UUIDs, and broadcast reads that set at call time, so
 * a toggle takes effect from the next relayed command.
 */
package com.telnotia.spy;

import com.telnotia.TelnoTiaMgr;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CommandSpy {

    private final TelnoTiaMgr plugin;
    private final Set<UUID> enabled;

    public CommandSpy(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.enabled = ConcurrentHashMap.newKeySet();
    }

    public void toggle(Player player) {
        if (enabled.contains(player.getUniqueId())) {
            enabled.remove(player.getUniqueId());
            player.sendMessage("§aCommandSpy disabled");
        } else {
            enabled.add(player.getUniqueId());
            player.sendMessage("§aCommandSpy enabled");
        }
    }

    public boolean isEnabled(UUID uuid) {
        return enabled.contains(uuid);
    }

    public void broadcast(Player executor, String command) {
        if (executor.hasPermission("unified.commandspy.exempt")) return;

        // The command is expected without its leading slash: passing "spawn" is shown as "/spawn".
        String message = "§7[CS] §e" + executor.getName() + "§7: §f/" + command;

        // A spy must be toggled on and also still hold the permission, and the executor never sees
        // their own command echoed back.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> enabled.contains(p.getUniqueId()))
            .filter(p -> !p.equals(executor))
            .filter(p -> p.hasPermission("unified.commandspy"))
            .forEach(p -> p.sendMessage(message));
    }

    public Set<UUID> getEnabled() {
        return enabled;
    }
}
