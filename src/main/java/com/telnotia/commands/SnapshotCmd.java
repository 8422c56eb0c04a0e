/*
 * Handles /snapshot in three forms. With a player name it records a new snapshot of that online
 * player. With list it prints the numbered capture times, and with view it prints one stored
 * snapshot in full. All three read or write through the plugin's snapshot system. View numbers are
 * 1-based positions in the list that getSnapshots returns, the same numbering that list prints.
 * Tab completion offers the two subcommands and online player names for the first argument.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.snapshot.PlayerSnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SnapshotCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;
    /**
     * Shared by list and show, so capture times print in the same pattern in both.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SnapshotCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument parsing, so a sender without the permission never sees usage
        // text or triggers a player lookup.
        if (!sender.hasPermission("unified.snapshot")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // Lower-cased only for subcommand matching; args[0] itself stays as typed for the later
        // player lookup.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        // A lone list or view is taken as an incomplete subcommand, so it prints usage instead of
        // snapshotting a player with that name.
        if (args.length == 0 || (args.length == 1 && (sub.equals("list") || sub.equals("view")))) {
            sender.sendMessage("§cUsage: /snapshot <player> | list <player> | view <player> [number]");
            return true;
        }

        if (sub.equals("list") || sub.equals("view")) {
            // Looked up as an offline player, so list and view work for players who are not
            // online; only their stored snapshots are needed.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            List<PlayerSnapshot> snapshots = plugin.getSnapshotSystem().getSnapshots(target.getUniqueId());
            if (snapshots.isEmpty()) {
                sender.sendMessage("§cNo snapshots of §f" + args[1]);
                return true;
            }
            if (sub.equals("list")) {
                sender.sendMessage("§6§l=== Snapshots of " + target.getName() + " (" + snapshots.size() + ") ===");
                for (int i = 0; i < snapshots.size(); i++) {
                    sender.sendMessage("§e#" + (i + 1) + " §7" + dateFormat.format(new Date(snapshots.get(i).getTimestamp())));
                }
                return true;
            }
            // Without a number, view shows the last entry: with 3 snapshots it shows #3, read from
            // index 2.
            int number = snapshots.size();
            if (args.length > 2) {
                try {
                    number = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    // A non-numeric argument becomes 0, which falls outside 1..size and gets the
                    // same reply as an out-of-range number; e.g. view Steve 5 with 3 snapshots
                    // replies No snapshot #5 (1-3).
                    number = 0;
                }
                if (number < 1 || number > snapshots.size()) {
                    sender.sendMessage("§cNo snapshot #" + args[2] + " (1-" + snapshots.size() + ")");
                    return true;
                }
            }
            // Converts the 1-based number to a list index.
            show(sender, snapshots.get(number - 1), number);
            return true;
        }

        // Unlike list and view, taking a snapshot needs the player online and the name typed
        // exactly.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: §f" + args[0]);
            return true;
        }
        plugin.getSnapshotSystem().createSnapshot(target);
        // The number shown is the size of the list, read right after createSnapshot.
        sender.sendMessage("§aSnapshot #" + plugin.getSnapshotSystem().getSnapshots(target.getUniqueId()).size()
            + " taken of §f" + target.getName());
        return true;
    }

    /**
     * Prints one snapshot over seven lines; number is only the label in the header.
     */
    private void show(CommandSender sender, PlayerSnapshot snapshot, int number) {
        sender.sendMessage("§6§l=== Snapshot #" + number + " of " + snapshot.getName() + " ===");
        sender.sendMessage("§7Taken: §f" + dateFormat.format(new Date(snapshot.getTimestamp())));
        sender.sendMessage("§7IP: §f" + snapshot.getCurrentIp() + " §7History: §f" + String.join(", ", snapshot.getIpHistory()));
        sender.sendMessage("§7Location: §f" + snapshot.getLocation() + " §7Game mode: §f" + snapshot.getGameMode());
        sender.sendMessage("§7Health: §f" + snapshot.getHealth() + " §7Food: §f" + snapshot.getFoodLevel() + " §7Level: §f" + snapshot.getLevel());
        // Null inventory slots are dropped, so empty slots don't appear; the remaining items are
        // joined by their toString.
        sender.sendMessage("§7Inventory: §f" + snapshot.getInventory().stream().filter(Objects::nonNull)
            .map(Object::toString).collect(Collectors.joining(", ")));
        // Punishments show only as a count. Playtime is divided by 1000 with integer division, so
        // 90500 prints as 90s.
        sender.sendMessage("§7Punishments: §f" + snapshot.getPunishmentHistory().size()
            + " §7Playtime: §f" + snapshot.getPlaytime() / 1000 + "s §7Trust: §f" + snapshot.getTrustScore());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, suggests subcommand names and online player names that start
        // with what was typed, compared case-insensitively, with subcommands listed first.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (String sub : Arrays.asList("list", "view")) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }
        // For the second argument, null lets Bukkit fall back to its default player-name
        // completion; later arguments get an empty list, so nothing is suggested.
        return args.length == 2 ? null : new ArrayList<>();
    }
}
