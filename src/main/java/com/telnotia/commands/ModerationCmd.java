/*
 * Serves several moderation commands from one executor by switching on the registered command
 * name, so the same instance can be bound to each of them. Each command needs the permission
 * unified.<name>. banlist takes no target, while the others resolve a player who has joined before
 * or is online and then call the punishment manager with the issuer's UUID and name, where the
 * UUID is null for non-players.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.Punishment;
import com.telnotia.moderation.PunishmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * ban, tempban, unban, mute, unmute, warn, kick, banlist and history, told apart by the command's name
 */
public class ModerationCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ModerationCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // command.getName() rather than label is used so that aliases still reach the right case
        // and permission.
        String name = command.getName().toLowerCase();
        if (!sender.hasPermission("unified." + name)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // banlist is answered before the argument and target checks because it takes neither.
        if (name.equals("banlist")) {
            return handleBanList(sender);
        }

        // tempban needs a duration and warn needs a reason, so both require two arguments; the
        // others need only the player.
        int required = name.equals("tempban") || name.equals("warn") ? 2 : 1;
        if (args.length < required) {
            sender.sendMessage("§cUsage: " + usage(name));
            return true;
        }

        // getOfflinePlayer by name always returns an object, so the played-before or online test
        // is what rejects unknown names.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§cPlayer not found: §f" + args[0]);
            return true;
        }

        PunishmentManager manager = plugin.getPunishmentManager();
        UUID issuerUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        String issuerName = sender instanceof Player ? sender.getName() : "CONSOLE";
        UUID uuid = target.getUniqueId();

        switch (name) {
            case "ban": {
                String reason = reason(args, 1, plugin.getConfigManager().getDefaultBanReason());
                // This command passes -1 as the duration, unlike tempban, which passes its parsed
                // positive value.
                manager.ban(uuid, target.getName(), issuerUuid, issuerName, reason, -1);
                sender.sendMessage("§aBanned §f" + target.getName() + "§a: §f" + reason);
                return true;
            }
            case "tempban": {
                long duration = manager.parseDuration(args[1]);
                // Only a positive parsed duration is accepted, and the reason then starts at
                // args[2].
                if (duration <= 0) {
                    sender.sendMessage("§cInvalid duration: §f" + args[1]);
                    return true;
                }
                String reason = reason(args, 2, plugin.getConfigManager().getDefaultBanReason());
                manager.ban(uuid, target.getName(), issuerUuid, issuerName, reason, duration);
                sender.sendMessage("§aBanned §f" + target.getName() + " §afor " + manager.formatDuration(duration) + ": §f" + reason);
                return true;
            }
            case "unban":
                // unban and unmute check the current state first, so the sender gets a not-banned
                // or not-muted reply.
                if (!manager.isBanned(uuid)) {
                    sender.sendMessage("§c" + target.getName() + " is not banned.");
                    return true;
                }
                manager.unban(uuid, target.getName(), issuerName);
                sender.sendMessage("§aUnbanned §f" + target.getName());
                return true;
            case "mute": {
                // An optional duration comes first: /mute <player> [duration] [reason]
                long duration = args.length > 1 ? manager.parseDuration(args[1]) : -1;
                // If args[1] does not parse to a positive duration, it stays the first word of the
                // reason and whatever parseDuration returned is still passed on. With only a
                // player given, the duration is -1 and the default mute reason is used.
                String reason = reason(args, duration > 0 ? 2 : 1, plugin.getConfigManager().getDefaultMuteReason());
                manager.mute(uuid, target.getName(), issuerUuid, issuerName, reason, duration);
                sender.sendMessage("§aMuted §f" + target.getName() + " §a(" + manager.formatDuration(duration) + "): §f" + reason);
                return true;
            }
            case "unmute":
                if (!manager.isMuted(uuid)) {
                    sender.sendMessage("§c" + target.getName() + " is not muted.");
                    return true;
                }
                manager.unmute(uuid, issuerName);
                sender.sendMessage("§aUnmuted §f" + target.getName());
                return true;
            case "warn": {
                // The fallback is empty text, but the two-argument check above means at least one
                // reason word is present.
                String reason = reason(args, 1, "");
                manager.warn(uuid, target.getName(), issuerUuid, issuerName, reason);
                sender.sendMessage("§aWarned §f" + target.getName() + "§a: §f" + reason);
                return true;
            }
            case "kick": {
                // Unlike the other commands, kick needs the target online, and it reuses the
                // default ban reason when none is given.
                if (!target.isOnline()) {
                    sender.sendMessage("§cPlayer not found: §f" + args[0]);
                    return true;
                }
                String reason = reason(args, 1, plugin.getConfigManager().getDefaultBanReason());
                manager.kick(uuid, target.getName(), issuerUuid, issuerName, reason);
                sender.sendMessage("§aKicked §f" + target.getName() + "§a: §f" + reason);
                return true;
            }
            case "history":
                return handleHistory(sender, target);
            default:
                // Returning false makes the server send the command's usage from the plugin
                // description; this is reached only for a command name not handled above.
                return false;
        }
    }

    private boolean handleBanList(CommandSender sender) {
        List<Punishment> bans = plugin.getPunishmentManager().getAllActiveBans();
        sender.sendMessage("§6§l=== Active Bans (" + bans.size() + ") ===");
        for (Punishment ban : bans) {
            // The remaining time is expiresAt minus now; for example, a ban ending 90 minutes from
            // now passes 5,400,000 ms to formatDuration.
            String expiry = ban.isPermanent() ? "permanent"
                : "expires in " + plugin.getPunishmentManager().formatDuration(ban.getExpiresAt() - System.currentTimeMillis());
            sender.sendMessage("§f" + ban.getTargetName() + " §7- " + ban.getReason() + " §7(by " + ban.getIssuerName() + ", " + expiry + ")");
        }
        return true;
    }

    private boolean handleHistory(CommandSender sender, OfflinePlayer target) {
        List<Punishment> history = plugin.getPunishmentManager().getPunishmentHistory(target.getUniqueId());
        sender.sendMessage("§6§l=== History of " + target.getName() + " (" + history.size() + ") ===");
        for (Punishment punishment : history) {
            // A removed punishment shows who removed it, whatever isActive says; otherwise
            // isActive chooses between active and ended.
            String state = punishment.isRemoved() ? "§aremoved by " + punishment.getRemovedBy()
                : punishment.isActive() ? "§cactive" : "§7ended";
            sender.sendMessage("§7[" + dateFormat.format(new Date(punishment.getIssuedAt())) + "] §e" + punishment.getType()
                + " §f" + punishment.getReason() + " §7by " + punishment.getIssuerName() + " (" + state + "§7)");
        }
        return true;
    }

    private String reason(String[] args, int start, String fallback) {
        // Joins every argument from start onward with single spaces; for example, [Steve, 7d,
        // spam, bot] with start 2 gives spam bot, and fewer arguments give the fallback.
        return args.length > start ? String.join(" ", Arrays.copyOfRange(args, start, args.length)) : fallback;
    }

    /**
     * ban and kick share one usage form, and the rest, such as unban and history, fall back to the
     * bare player form.
     */
    private String usage(String name) {
        switch (name) {
            case "tempban":
                return "/tempban <player> <duration> [reason]";
            case "mute":
                return "/mute <player> [duration] [reason]";
            case "warn":
                return "/warn <player> <reason>";
            case "ban":
            case "kick":
                return "/" + name + " <player> [reason]";
            default:
                return "/" + name + " <player>";
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("banlist")) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            // null lets the server suggest player names for the target.
            return null;
        }
        // Offers fixed sample durations as the second argument of tempban and mute; the list is
        // not filtered by what has been typed.
        if (args.length == 2 && Arrays.asList("tempban", "mute").contains(command.getName().toLowerCase())) {
            return new ArrayList<>(Arrays.asList("10m", "1h", "1d", "7d"));
        }
        return new ArrayList<>();
    }
}
