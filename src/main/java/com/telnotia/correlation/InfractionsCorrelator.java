/*
 * Scores how closely other accounts relate to a player and warns staff about the strong links.
 * analyzePlayer runs findCorrelations on a background task, which walks the player's IP history,
 * gathers the other accounts seen on those IPs and scores each one once through
 * calculateCorrelation. Points come from shared IPs, shared punishment reasons, a common account
 * cluster and close first-join times, and accounts reaching 50 become matches. Any matches go to
 * permitted online staff on the main thread, while getCorrelations runs the same search on the
 * caller's thread.
 */
package com.telnotia.correlation;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.cluster.AccountCluster;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.Punishment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Correlates infractions across accounts and detects patterns.
 * Alerts staff when alt accounts show similar behavior.
 */
public class InfractionsCorrelator {

    private final TelnoTiaMgr plugin;
    private final Map<String, List<CorrelationEntry>> correlations;

    public InfractionsCorrelator(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.correlations = new ConcurrentHashMap<>();
    }

    /**
     * Analyze a player for correlations with other accounts
     */
    public void analyzePlayer(UUID uuid) {
        // Run analysis async
        plugin.getAsyncUtil().runAsync(() -> {
            List<CorrelationMatch> matches = findCorrelations(uuid);
            
            if (!matches.isEmpty()) {
                // Alert staff on main thread
                plugin.getAsyncUtil().runSync(() -> alertStaff(uuid, matches));
            }
        });
    }

    /**
     * Find correlated accounts
     */
    private List<CorrelationMatch> findCorrelations(UUID uuid) {
        List<CorrelationMatch> matches = new ArrayList<>();
        
        // Without an IP tracker, or without data for this player, there is nothing to compare, so
        // an empty list is returned rather than null.
        if (plugin.getIPTracker() == null) return matches;
        
        PlayerIPData playerData = plugin.getIPTracker().getPlayerData(uuid);
        if (playerData == null) return matches;
        
        // Each other account is scored once, even if it shares several IPs
        Set<UUID> checked = new HashSet<>();
        
        // Find accounts with shared IPs
        List<String> ips = playerData.getIpHistory();
        for (String ip : ips) {
            List<UUID> sharedPlayers = plugin.getIPTracker().getPlayersWithIP(ip)
                .stream()
                .map(PlayerIPData::getUuid)
                .collect(Collectors.toList());
            
            for (UUID otherId : sharedPlayers) {
                // Skips the player's own account when the tracker lists it for one of its IPs.
                if (otherId.equals(uuid)) continue;
                if (!checked.add(otherId)) continue;
                
                CorrelationScore score = calculateCorrelation(uuid, otherId);
                // Example: two shared IPs give 40 and a common cluster adds 30, so 70 passes; one
                // shared IP plus accounts created the same day gives 20 + 10 = 30 and is dropped.
                if (score.getScore() >= 50) { // Threshold
                    matches.add(new CorrelationMatch(uuid, otherId, score));
                }
            }
        }
        
        return matches;
    }

    /**
     * Calculate correlation score between two players
     */
    private CorrelationScore calculateCorrelation(UUID player1, UUID player2) {
        CorrelationScore score = new CorrelationScore();
        
        PlayerIPData data1 = plugin.getIPTracker().getPlayerData(player1);
        PlayerIPData data2 = plugin.getIPTracker().getPlayerData(player2);
        
        // If either account lacks IP data, the freshly built score is returned and no other check
        // runs.
        if (data1 == null || data2 == null) return score;
        
        // Check shared IPs
        List<String> ips1 = data1.getIpHistory();
        List<String> ips2 = data2.getIpHistory();
        // Counts how many IPs in the first history also appear in the second; each adds 20 points,
        // so three shared IPs add 60.
        long sharedIPs = ips1.stream().filter(ips2::contains).count();
        if (sharedIPs > 0) {
            score.addScore(sharedIPs * 20, "Shared IPs: " + sharedIPs);
        }
        
        // Check shared punishments
        if (plugin.getStorageProvider() != null) {
            List<Punishment> punishments1 = plugin.getStorageProvider().loadPlayerPunishments(player1);
            List<Punishment> punishments2 = plugin.getStorageProvider().loadPlayerPunishments(player2);
            
            // Reasons are compared as exact strings after deduplication, so several punishments
            // with the same reason count once; each reason both players share adds 10.
            Set<String> reasons1 = punishments1.stream()
                .map(Punishment::getReason)
                .collect(Collectors.toSet());
            
            Set<String> reasons2 = punishments2.stream()
                .map(Punishment::getReason)
                .collect(Collectors.toSet());
            
            long sharedReasons = reasons1.stream().filter(reasons2::contains).count();
            if (sharedReasons > 0) {
                score.addScore(sharedReasons * 10, "Similar infractions: " + sharedReasons);
            }
        }
        
        // Check cluster membership
        if (plugin.getClusterDetector() != null) {
            List<AccountCluster> clusters1 = plugin.getClusterDetector().getPlayerClusters(player1);
            List<AccountCluster> clusters2 = plugin.getClusterDetector().getPlayerClusters(player2);
            
            // Clusters match by identifier rather than object identity, and belonging to any
            // common cluster adds a flat 30 no matter how many are shared.
            boolean inSameCluster = clusters1.stream()
                .anyMatch(c1 -> clusters2.stream()
                    .anyMatch(c2 -> c1.getIdentifier().equals(c2.getIdentifier())));
            
            if (inSameCluster) {
                score.addScore(30L, "In same account cluster");
            }
        }
        
        // Check account age similarity
        long firstPlayed1 = plugin.getServer().getOfflinePlayer(player1).getFirstPlayed();
        long firstPlayed2 = plugin.getServer().getOfflinePlayer(player2).getFirstPlayed();
        // The absolute difference makes the check symmetric; the tiers are exclusive, so a gap
        // under one hour earns 15 and not 15 plus 10.
        long timeDiff = Math.abs(firstPlayed1 - firstPlayed2);
        
        if (timeDiff < 3600000) { // Within 1 hour
            score.addScore(15L, "Accounts created within 1 hour");
        } else if (timeDiff < 86400000) { // Within 1 day
            score.addScore(10L, "Accounts created within 1 day");
        }
        
        return score;
    }

    /**
     * Alert staff about suspicious correlations
     */
    private void alertStaff(UUID uuid, List<CorrelationMatch> matches) {
        // Names are resolved through offline players so that accounts which are not online can
        // still be named in the alert.
        String playerName = plugin.getServer().getOfflinePlayer(uuid).getName();
        
        // Get staff to notify
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.correlation.alerts"))
            .forEach(p -> {
                p.sendMessage("§c[Correlation] §ePlayer §f" + playerName + " §ehas " + matches.size() + " correlated accounts:");
                for (CorrelationMatch match : matches) {
                    String otherName = plugin.getServer().getOfflinePlayer(match.getOtherPlayer()).getName();
                    p.sendMessage("  §7- §f" + otherName + " §7(Score: " + match.getScore().getScore() + ")");
                }
            });
    }

    /**
     * Get correlations for a player
     */
    public List<CorrelationMatch> getCorrelations(UUID uuid) {
        return findCorrelations(uuid);
    }
}
