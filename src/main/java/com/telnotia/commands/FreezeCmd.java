/*
 * Looks up one online player by exact name and passes them to the freeze manager's toggle, with
 * the issuing player, so running it twice on the same target switches the state back. Console
 * senders, missing permission, a wrong argument count and unknown names each get a message and
 * stop before the toggle.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FreezeCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;

    public FreezeCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        if (!sender.hasPermission("unified.freeze")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage("§cUsage: /freeze <player>");
            return true;
        }

        // getPlayerExact matches the full name of an online player, ignoring case, so partial or
        // offline names give the not-found reply.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: §f" + args[0]);
            return true;
        }

        plugin.getFreezeManager().toggle(target, (Player) sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null lets the server suggest online player names for the one argument; later
        // positions get no suggestions.
        return args.length == 1 ? null : new ArrayList<>();
    }
}
