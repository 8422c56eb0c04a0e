/*
 * Keeps a trust score from 0 to 100 for each player, starting at 50. Every change is written to
 * that player's history and logged, and crossing a threshold can alert staff or grant or remove a
 * trusted permission. Positive and negative actions take their amounts from config and all go
 * through adjustTrust, which clamps, stores, records and logs the new score, then calls
 * checkTrustLevel. A set remembers which grants have been sent, so the grant command is sent only
 * once each time a player rises past the threshold.
 */
package com.telnotia.trust;

import com.telnotia.TelnoTiaMgr;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class TrustSystem {

    private final TelnoTiaMgr plugin;
    private final Map<UUID, Integer> trustScores;
    private final Map<UUID, TrustHistory> trustHistory;
    /**
     * Holds the UUIDs whose grant command has been sent since startup; it blocks repeat grants and
     * shows when a removal is due.
     */
    private final Set<UUID> trustedPermissionGranted;

    public TrustSystem(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.trustScores = new ConcurrentHashMap<>();
        this.trustHistory = new ConcurrentHashMap<>();
        this.trustedPermissionGranted = ConcurrentHashMap.newKeySet();
    }

    public void initializePlayer(UUID uuid) {
        // putIfAbsent keeps any existing score and history, so calling this again does not reset a
        // known player.
        trustScores.putIfAbsent(uuid, 50);
        trustHistory.putIfAbsent(uuid, new TrustHistory());
    }

    public void adjustTrust(UUID uuid, int amount, String reason) {
        int current = trustScores.getOrDefault(uuid, 50);
        // The score is clamped to 0–100: 95 plus 10 stores 100, and 3 minus 5 stores 0. The
        // history still records the amount requested, not the amount applied.
        int newScore = Math.max(0, Math.min(100, current + amount));
        
        trustScores.put(uuid, newScore);
        
        TrustHistory history = trustHistory.computeIfAbsent(uuid, k -> new TrustHistory());
        history.addEntry(amount, reason);
        
        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logSecurity("TRUST_CHANGE", 
                uuid + " trust: " + current + " -> " + newScore + " (" + reason + ")");
        }

        // This check runs after every change, so a player at or below 20 triggers the low-trust
        // alert on each adjustment.
        checkTrustLevel(uuid, newScore);
    }

    private void checkTrustLevel(UUID uuid, int score) {
        // This cut-off includes 20, so a player at exactly 20 gets an alert even though
        // getTrustLevel ranks them SUSPICIOUS.
        if (score <= 20) {
            alertStaff("§c[Trust] Player " + plugin.getServer().getOfflinePlayer(uuid).getName() + 
                      " has very low trust (" + score + ")");
        }
        if (score >= TrustLevel.TRUSTED.getMinScore()) {
            if (plugin.getConfigManager().getConfig().getBoolean("trust.rewardHighTrust", true) &&
                !trustedPermissionGranted.contains(uuid)) {
                // The player is marked before the command is scheduled, so further adjustments
                // before it runs do not send the grant again.
                trustedPermissionGranted.add(uuid);
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                        "lp user " + plugin.getServer().getOfflinePlayer(uuid).getName() + 
                        " permission set unified.trusted true");
                });
            }
        } else if (score < TrustLevel.TRUSTED.getMinScore() && (trustedPermissionGranted.contains(uuid) || holdsTrustedPermission(uuid))) {
            trustedPermissionGranted.remove(uuid);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + plugin.getServer().getOfflinePlayer(uuid).getName() + 
                    " permission unset unified.trusted");
            });
        }
    }

    // The permission outlives a restart, the grants remembered here do not
    private boolean holdsTrustedPermission(UUID uuid) {
        Player player = plugin.getServer().getPlayer(uuid);
        return player != null && player.hasPermission("unified.trusted");
    }

    public int getTrustScore(UUID uuid) {
        return trustScores.getOrDefault(uuid, 50);
    }

    public TrustLevel getTrustLevel(UUID uuid) {
        int score = getTrustScore(uuid);
        // Bands are checked from the highest minimum down, so the first one the score reaches
        // wins: 65 fails the 80 check and matches RELIABLE at 60.
        if (score >= TrustLevel.TRUSTED.getMinScore()) return TrustLevel.TRUSTED;
        if (score >= TrustLevel.RELIABLE.getMinScore()) return TrustLevel.RELIABLE;
        if (score >= TrustLevel.NEUTRAL.getMinScore()) return TrustLevel.NEUTRAL;
        if (score >= TrustLevel.SUSPICIOUS.getMinScore()) return TrustLevel.SUSPICIOUS;
        return TrustLevel.UNTRUSTED;
    }

    public void recordPositiveAction(UUID uuid, String action) {
        // The amount is looked up by action name under this config section and defaults to +1 for
        // actions that are not listed.
        int amount = plugin.getConfigManager().getConfig().getInt("trust.positiveActions." + action, 1);
        adjustTrust(uuid, amount, "Positive: " + action);
    }

    public void recordNegativeAction(UUID uuid, String action) {
        // Unlisted actions default to -5. The configured value is used as given, so a positive
        // entry here would raise trust.
        int amount = plugin.getConfigManager().getConfig().getInt("trust.negativeActions." + action, -5);
        adjustTrust(uuid, amount, "Negative: " + action);
    }

    public TrustHistory getHistory(UUID uuid) {
        // Returns null for a player who was never initialized or adjusted.
        return trustHistory.get(uuid);
    }

    private void alertStaff(String message) {
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.trust.alerts"))
            .forEach(p -> p.sendMessage(message));
    }

    public Map<UUID, Integer> getAllScores() {
        // Returns a copy, so later score changes do not appear in it.
        return new ConcurrentHashMap<>(trustScores);
    }
}
