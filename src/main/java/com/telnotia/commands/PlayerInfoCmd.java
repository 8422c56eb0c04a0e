/*
 * Prints a profile of one known player by querying, in a fixed order, the IP tracker, playtime
 * tracker, alt detector, punishment manager, trust system, risk alert system, cluster detector and
 * infractions correlator. Each section is guarded by a null check on its getter, so a subsystem
 * that is not present leaves its lines out. Sections without a per-player record print nothing or
 * none. All output is built in one pass on the calling thread.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.cluster.AccountCluster;
import com.telnotia.correlation.CorrelationMatch;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.Punishment;
import com.telnotia.risk.RiskProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class PlayerInfoCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public PlayerInfoCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.getinfo")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage("§cUsage: /getinfo <player>");
            return true;
        }

        // Offline players are accepted too; only names that have never joined and are not online
        // are rejected.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§cPlayer not found: §f" + args[0]);
            return true;
        }
        UUID uuid = target.getUniqueId();

        sender.sendMessage("§6§l=== Player Info: " + target.getName() + " ===");
        sender.sendMessage("§7UUID: §f" + uuid);
        // The UUID and online state are printed before any subsystem is queried, so they appear
        // even when every later section is skipped.
        sender.sendMessage("§7Online: " + (target.isOnline() ? "§aYes" : "§cNo"));

        if (plugin.getIPTracker() != null) {
            PlayerIPData data = plugin.getIPTracker().getPlayerData(uuid);
            // Without tracked IP data, the three IP lines are skipped rather than shown empty.
            if (data != null) {
                sender.sendMessage("§7Current IP: §f" + data.getCurrentIP());
                sender.sendMessage("§7Known IPs (" + data.getIpHistory().size() + "): §f" + String.join(", ", data.getIpHistory()));
                sender.sendMessage("§7First Join: §f" + dateFormat.format(new Date(data.getFirstJoin())));
            }
        }

        if (plugin.getPlaytimeTracker() != null) {
            long playtime = plugin.getPlaytimeTracker().getTotalPlaytime(uuid);
            sender.sendMessage("§7Playtime: §f" + plugin.getPlaytimeTracker().formatPlaytime(playtime));
        }

        if (plugin.getAltDetector() != null) {
            sender.sendMessage("§7Detected Alts: §f" + plugin.getAltDetector().getAltCount(uuid));
        }

        if (plugin.getPunishmentManager() != null) {
            // isBanned and isMuted are checked first, so getActiveBan and getActiveMute are only
            // called for players under that punishment; a null result from either still prints No.
            Punishment ban = plugin.getPunishmentManager().isBanned(uuid) ? plugin.getPunishmentManager().getActiveBan(uuid) : null;
            Punishment mute = plugin.getPunishmentManager().isMuted(uuid) ? plugin.getPunishmentManager().getActiveMute(uuid) : null;
            sender.sendMessage("§7Banned: " + (ban != null ? "§cYes §7(" + ban.getReason() + ")" : "§aNo"));
            sender.sendMessage("§7Muted: " + (mute != null ? "§cYes §7(" + mute.getReason() + ")" : "§aNo"));
            // The count is the size of the full history, which handleHistory in ModerationCmd
            // shows to include removed and ended entries.
            sender.sendMessage("§7Punishments: §f" + plugin.getPunishmentManager().getPunishmentHistory(uuid).size());
        }

        if (plugin.getTrustSystem() != null) {
            // Prints the numeric trust score followed by the display text of the trust level.
            sender.sendMessage("§7Trust: §f" + plugin.getTrustSystem().getTrustScore(uuid) + " "
                + plugin.getTrustSystem().getTrustLevel(uuid).getDisplay());
        }

        if (plugin.getRiskAlertSystem() != null) {
            RiskProfile profile = plugin.getRiskAlertSystem().getProfile(uuid);
            if (profile != null) {
                sender.sendMessage("§7Risk: " + profile.getRiskLevel().getDisplay() + " §7(Score: " + profile.getRiskScore() + ")");
                sender.sendMessage("§7Risk Flags: §f" + (profile.getFlags().isEmpty() ? "none" : String.join(", ", profile.getFlags())));
            }
        }

        if (plugin.getClusterDetector() != null) {
            List<String> clusters = new ArrayList<>();
            for (AccountCluster cluster : plugin.getClusterDetector().getPlayerClusters(uuid)) {
                // Each cluster is summarised as type, identifier and account count; for example, a
                // cluster of size 3 ends in (3 accounts).
                clusters.add(cluster.getType() + " " + cluster.getIdentifier() + " (" + cluster.getSize() + " accounts)");
            }
            sender.sendMessage("§7Clusters: §f" + (clusters.isEmpty() ? "none" : String.join(", ", clusters)));
        }

        if (plugin.getInfractionsCorrelator() != null) {
            List<String> correlated = new ArrayList<>();
            for (CorrelationMatch match : plugin.getInfractionsCorrelator().getCorrelations(uuid)) {
                // The other account's name comes from Bukkit's offline player record and is paired
                // with the numeric score of the correlation.
                correlated.add(Bukkit.getOfflinePlayer(match.getOtherPlayer()).getName() + " (" + match.getScore().getScore() + ")");
            }
            sender.sendMessage("§7Correlated Accounts: §f" + (correlated.isEmpty() ? "none" : String.join(", ", correlated)));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // null lets the server suggest online player names for the single argument.
        return args.length == 1 ? null : new ArrayList<>();
    }
}
