/*
 * Shows stored log entries, either for one player up to a limit or for a recent time window in
 * minutes. onCommand validates the arguments and parses the one number each form needs, then hands
 * the storage read to runAsync. show sends the header and one line per entry back through runSync,
 * so the read and the chat output run as separate tasks in that order.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.LogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LoggerCmd implements CommandExecutor, TabCompleter {

    private static final String USAGE = "§cUsage: /logger player <name> [limit] | /logger recent <minutes>";

    private final TelnoTiaMgr plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LoggerCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.logger")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // Both forms need a second argument, so /logger player or /logger recent on its own prints
        // usage.
        if (args.length < 2 || !Arrays.asList("player", "recent").contains(args[0].toLowerCase())) {
            sender.sendMessage(USAGE);
            return true;
        }

        int number;
        try {
            // player reads an optional limit from args[2] and defaults to 10; recent reads its
            // minutes from args[1]. The catch message names the same argument that was parsed.
            number = args[0].equalsIgnoreCase("player")
                ? (args.length > 2 ? Integer.parseInt(args[2]) : 10)
                : Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cNot a number: §f" + (args[0].equalsIgnoreCase("player") ? args[2] : args[1]));
            return true;
        }
        // Zero or negative values are rejected, which also keeps the window start before now.
        if (number < 1) {
            sender.sendMessage(USAGE);
            return true;
        }

        if (args[0].equalsIgnoreCase("player")) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                sender.sendMessage("§cPlayer not found: §f" + args[1]);
                return true;
            }
            plugin.getAsyncUtil().runAsync(() -> show(sender, "Latest logs of " + target.getName(),
                plugin.getStorageProvider().loadPlayerLogs(target.getUniqueId(), number)));
        } else {
            // now is taken before the async task, so the window ends when the command ran. 60000L
            // makes the product a long, so 30 minutes gives a start 1,800,000 ms earlier and large
            // minute counts do not overflow int.
            long now = System.currentTimeMillis();
            plugin.getAsyncUtil().runAsync(() -> show(sender, "Logs of the last " + number + " minutes",
                plugin.getStorageProvider().loadLogEntries(now - number * 60000L, now)));
        }
        return true;
    }

    private void show(CommandSender sender, String title, List<LogEntry> entries) {
        // The entries list is loaded inside the async task and only read within this runSync
        // block.
        plugin.getAsyncUtil().runSync(() -> {
            sender.sendMessage("§6§l=== " + title + " (" + entries.size() + ") ===");
            for (LogEntry entry : entries) {
                sender.sendMessage("§7[" + dateFormat.format(new Date(entry.getTimestamp())) + "] §e" + entry.getPlayerName()
                    + " §6" + entry.getAction() + "§7: §f" + entry.getDetails());
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (String subCmd : Arrays.asList("player", "recent")) {
                if (subCmd.startsWith(args[0].toLowerCase())) {
                    completions.add(subCmd);
                }
            }
            return completions;
        }
        // null lets the server suggest player names for the name in the player form; the minutes
        // of recent and any later arguments get nothing.
        return args.length == 2 && args[0].equalsIgnoreCase("player") ? null : new ArrayList<>();
    }
}
