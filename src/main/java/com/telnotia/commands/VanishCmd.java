/*
 * Implements /vanish as a toggle for the sending player; the plugin's VanishManager hides or shows
 * them based on its current state.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class VanishCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;

    public VanishCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check comes before the permission check, so the console gets the players-only
        // message rather than a permission error.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        if (!sender.hasPermission("unified.vanish")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        Player player = (Player) sender;
        // Reads the current state from the manager and flips it. No arguments are read, so /vanish
        // with anything after it toggles the same way.
        if (plugin.getVanishManager().isVanished(player)) {
            plugin.getVanishManager().unvanish(player);
        } else {
            plugin.getVanishManager().vanish(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns an empty list, so no argument suggestions appear.
        return new ArrayList<>();
    }
}
