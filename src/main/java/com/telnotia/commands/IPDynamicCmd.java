/*
 * Dispatches the /ipg subcommands for viewing tracked IP data and managing IP bans. onCommand
 * checks one permission, lower-cases the first argument and routes to a handler. lookup, ip and
 * alts read from the IP tracker, alts also folds in alt detector results, and ban, unban and
 * banlist go through the ban manager. Every handler answers with chat messages and returns true,
 * so the server never prints its own usage text for this command.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.AltDetection;
import com.telnotia.model.IPBan;
import com.telnotia.model.PlayerIPData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class IPDynamicCmd implements CommandExecutor, TabCompleter {

    static final String IP_PATTERN = "\\d{1,3}(\\.\\d{1,3}){3}";

    private final TelnoTiaMgr plugin;
    /**
     * Formats epoch-millisecond join times and ban expiries as year-month-day hour:minute in the
     * server's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public IPDynamicCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.ipg")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /ipg <lookup|ip|alts|ban|unban|banlist>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "lookup":
                return handleLookup(sender, args);
            case "ip":
                return handleIP(sender, args);
            case "alts":
                return handleAlts(sender, args);
            case "ban":
                return handleBan(sender, args);
            case "unban":
                return handleUnban(sender, args);
            case "banlist":
                return handleBanList(sender);
            default:
                sender.sendMessage("§cUnknown subcommand. Use: lookup, ip, alts, ban, unban, banlist");
                return true;
        }
    }

    private boolean handleLookup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ipg lookup <player>");
            return true;
        }

        PlayerIPData data = plugin.getIPTracker().getPlayerData(args[1]);
        if (data == null) {
            sender.sendMessage("§cPlayer not found: §f" + args[1]);
            return true;
        }

        sender.sendMessage("§6§l=== IP Lookup: " + data.getUsername() + " ===");
        sender.sendMessage("§7Current IP: §f" + data.getCurrentIP());
        // String.join prints an empty history as empty text after the label, and the tracker
        // returning null is the only not-found case.
        sender.sendMessage("§7IP History: §f" + String.join(", ", data.getIpHistory()));
        sender.sendMessage("§7First Join: §f" + dateFormat.format(new Date(data.getFirstJoin())));
        sender.sendMessage("§7Last Join: §f" + dateFormat.format(new Date(data.getLastJoin())));
        return true;
    }

    private boolean handleIP(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ipg ip <address>");
            return true;
        }

        // The address is passed to the tracker as typed, without the IP_PATTERN check that ban
        // uses, so any text is looked up and a value that matches nothing only yields the
        // no-accounts reply.
        List<PlayerIPData> players = plugin.getIPTracker().getPlayersWithIP(args[1]);
        if (players.isEmpty()) {
            sender.sendMessage("§cNo accounts seen on §f" + args[1]);
            return true;
        }

        List<String> names = new ArrayList<>();
        players.forEach(data -> names.add(data.getUsername()));
        sender.sendMessage("§6Accounts on §f" + args[1] + " §6(" + names.size() + "): §f" + String.join(", ", names));
        return true;
    }

    private boolean handleAlts(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ipg alts <player>");
            return true;
        }

        PlayerIPData data = plugin.getIPTracker().getPlayerData(args[1]);
        if (data == null) {
            sender.sendMessage("§cPlayer not found: §f" + args[1]);
            return true;
        }

        // Each map key is another account's UUID, mapped to a list of IP strings that is printed
        // as one line per account, with names resolved through nameOf.
        Map<UUID, List<String>> shared = plugin.getIPTracker().findAllSharedIPs(data.getUuid());
        sender.sendMessage("§6§l=== Alts of " + data.getUsername() + " ===");
        if (shared.isEmpty()) {
            sender.sendMessage("§7No accounts share an IP with this player.");
        }
        shared.forEach((uuid, ips) -> sender.sendMessage("§e" + nameOf(uuid) + " §7- shared IPs: §f" + String.join(", ", ips)));

        // The shared-IP section above is printed either way; detector results are added only when
        // an alt detector is present.
        if (plugin.getAltDetector() != null) {
            // One line per detected alt, with the highest confidence seen
            Map<UUID, Double> detected = new LinkedHashMap<>();
            for (AltDetection detection : plugin.getAltDetector().getDetections(data.getUuid())) {
                // merge keeps the larger confidence per alt, so detections of one account at 0.6
                // and 0.85 collapse to a single entry of 0.85, which %.0f prints as 85%.
                // LinkedHashMap keeps first-seen order.
                detected.merge(detection.getAltUuid(), detection.getConfidence(), Math::max);
            }
            detected.forEach((uuid, confidence) -> sender.sendMessage("§cDetected alt: §f" + nameOf(uuid)
                + " §7(confidence " + String.format("%.0f%%", confidence * 100) + ")"));
        }
        return true;
    }

    private boolean handleBan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ipg ban <ip|player> [duration] [reason]");
            return true;
        }

        // Anything not shaped like an address is treated as a player name: an online player's live
        // address is preferred, then the tracker's stored current IP, and otherwise the command
        // stops.
        String ip = args[1];
        if (!ip.matches(IP_PATTERN)) {
            Player online = Bukkit.getPlayerExact(args[1]);
            PlayerIPData data = plugin.getIPTracker().getPlayerData(args[1]);
            if (online != null) {
                ip = plugin.getIPTracker().getPlayerIP(online);
            } else if (data != null) {
                ip = data.getCurrentIP();
            } else {
                sender.sendMessage("§cPlayer not found: §f" + args[1]);
                return true;
            }
        }

        // Zero marks a permanent ban for banIP, and it stays zero when no punishment manager is
        // available, because the parse is then skipped.
        long duration = 0; // 0 = permanent
        int reasonStart = 2;
        if (args.length > 2 && plugin.getPunishmentManager() != null
                && plugin.getPunishmentManager().parseDuration(args[2]) > 0) {
            duration = plugin.getPunishmentManager().parseDuration(args[2]);
            reasonStart = 3;
        }
        String reason = args.length > reasonStart
            ? String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length))
            : plugin.getConfigManager().getDefaultBanReason();

        plugin.getBanManager().banIP(ip, reason, sender.getName(), duration);
        // The confirmation echoes the duration text as typed in args[2], not the parsed
        // millisecond value.
        sender.sendMessage("§aBanned IP §f" + ip + " §a(" + (duration > 0 ? "for " + args[2] : "permanent") + "): §f" + reason);
        return true;
    }

    private boolean handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ipg unban <ip>");
            return true;
        }

        // isIPBanned is checked first, so an address that is not banned gets its own error reply
        // and unbanIP is called only for banned ones.
        if (!plugin.getBanManager().isIPBanned(args[1])) {
            sender.sendMessage("§cThat IP is not banned: §f" + args[1]);
            return true;
        }

        plugin.getBanManager().unbanIP(args[1]);
        sender.sendMessage("§aUnbanned IP §f" + args[1]);
        return true;
    }

    private boolean handleBanList(CommandSender sender) {
        List<IPBan> bans = plugin.getBanManager().getAllBans();
        sender.sendMessage("§6§l=== IP Bans (" + bans.size() + ") ===");
        for (IPBan ban : bans) {
            String expiry = ban.isPermanent() ? "permanent" : "until " + dateFormat.format(new Date(ban.getExpiresAt()));
            sender.sendMessage("§f" + ban.getIp() + " §7- " + ban.getReason() + " §7(by " + ban.getBannedBy() + ", " + expiry + ")");
        }
        return true;
    }

    /**
     * Falls back to the UUID text when the tracker has no record, so every shared or detected
     * account still gets a line.
     */
    private String nameOf(UUID uuid) {
        PlayerIPData data = plugin.getIPTracker().getPlayerData(uuid);
        return data != null ? data.getUsername() : uuid.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first argument completes to subcommands starting with the typed prefix, ignoring
        // case; for example, b gives ban and banlist.
        if (args.length == 1) {
            for (String subCmd : Arrays.asList("lookup", "ip", "alts", "ban", "unban", "banlist")) {
                if (subCmd.startsWith(args[0].toLowerCase())) {
                    completions.add(subCmd);
                }
            }
        } else if (args.length == 2 && Arrays.asList("lookup", "alts", "ban").contains(args[0].toLowerCase())) {
            // null asks the server to suggest online player names for the target of lookup, alts
            // and ban, while ip, unban and banlist get an empty list.
            return null;
        }

        return completions;
    }
}
