/*
 * Shows playtime from the playtime tracker in three forms: the sender's own total with no
 * arguments, a top-ten list for top, and another player's total for any other name. The own total
 * and the list need only unified.ptime, while looking up someone else also needs
 * unified.ptime.others.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.PlaytimeData;
import com.telnotia.player.PlaytimeTracker;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PlaytimeCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;

    public PlaytimeCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.ptime")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        PlaytimeTracker tracker = plugin.getPlaytimeTracker();

        if (args.length == 0) {
            // A console sender has no playtime of its own, so it gets the usage line instead.
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cUsage: /ptime <player|top>");
                return true;
            }
            long playtime = tracker.getTotalPlaytime(((Player) sender).getUniqueId());
            sender.sendMessage("§6Your playtime: §f" + tracker.formatPlaytime(playtime));
            return true;
        }

        // top is matched in any letter case before the others permission check, so an argument
        // spelling top always shows the leaderboard rather than a player of that name.
        if (args[0].equalsIgnoreCase("top")) {
            List<PlaytimeData> top = tracker.getTopPlaytime(10);
            sender.sendMessage("§6§l=== Top Playtime ===");
            // Ranks count from 1, and a list shorter than ten simply prints fewer lines.
            for (int i = 0; i < top.size(); i++) {
                sender.sendMessage("§e" + (i + 1) + ". §f" + top.get(i).getUsername() + " §7- §f"
                    + tracker.formatPlaytime(top.get(i).getTotalPlaytime()));
            }
            return true;
        }

        if (!sender.hasPermission("unified.ptime.others")) {
            sender.sendMessage("§cYou don't have permission to view other players' playtime!");
            return true;
        }

        // The player is found by name in the tracker's stored data, and the total is then read by
        // that record's UUID.
        PlaytimeData data = tracker.getPlaytimeData(args[0]);
        if (data == null) {
            sender.sendMessage("§cPlayer not found: §f" + args[0]);
            return true;
        }
        long playtime = tracker.getTotalPlaytime(data.getUuid());
        sender.sendMessage("§6Playtime of " + data.getUsername() + ": §f" + tracker.formatPlaytime(playtime));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if ("top".startsWith(args[0].toLowerCase())) {
                completions.add("top");
            }
            // Builds its own suggestions instead of returning null, so top can be offered
            // alongside the online names that share the typed prefix, ignoring case.
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }
        return new ArrayList<>();
    }
}
