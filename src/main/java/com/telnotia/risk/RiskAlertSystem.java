/*
 * Scores a joining player's risk by summing fixed weights for signals gathered from other plugin
 * services, maps the score to a RiskLevel and keeps the profile per UUID. analyzePlayer reads the
 * address on the calling thread, builds the profile in an async task, and hands a staff alert to
 * runSync once the level reaches MEDIUM. Each service is null-checked, so a missing one just adds
 * nothing. A GeoIP lookup started while building the profile can later raise the score on that
 * same object and alert only if this first lifts it to MEDIUM or above.
 */
package com.telnotia.risk;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.cluster.AccountCluster;
import com.telnotia.model.Punishment;
import com.telnotia.vpn.VPNCheckResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class RiskAlertSystem {
    private final TelnoTiaMgr plugin;
    private final Map<UUID, RiskProfile> profiles;
    
    public RiskAlertSystem(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.profiles = new ConcurrentHashMap<>();
    }
    
    public void analyzePlayer(Player player) {
        String ip = player.getAddress().getAddress().getHostAddress(); // here: the player may have left when the task runs
        plugin.getAsyncUtil().runAsync(() -> {
            RiskProfile profile = createProfile(player, ip);
            // Replaces any earlier profile for this UUID, and the stored object is the one the
            // GeoIP callback may still change afterwards.
            profiles.put(player.getUniqueId(), profile);
            
            // The ordinal comparison treats every RiskLevel constant declared at or after MEDIUM
            // as alert-worthy.
            if (profile.getRiskLevel().ordinal() >= RiskLevel.MEDIUM.ordinal()) {
                plugin.getAsyncUtil().runSync(() -> alertStaff(player, profile));
            }
            
            if (plugin.getLoggerService() != null) {
                plugin.getLoggerService().logSecurity(
                    "RISK_ANALYSIS",
                    player.getName() + " risk level: " + profile.getRiskLevel() + 
                    " (score: " + profile.getRiskScore() + ")"
                );
            }
        });
    }
    
    private RiskProfile createProfile(Player player, String ip) {
        RiskProfile profile = new RiskProfile(player.getUniqueId());
        // Weights add up independently; for example a VPN (30) plus a proxy (25) gives 55, MEDIUM,
        // and a new account on top (15) makes 70, HIGH.
        int score = 0;
        
        List<String> flags = new ArrayList<>();
        
        if (plugin.getVPNDetector() != null) {
            VPNCheckResult vpnCheck = plugin.getVPNDetector().check(ip);
            if (vpnCheck.isVPN()) {
                score += 30;
                flags.add("VPN_DETECTED");
            }
            if (vpnCheck.isProxy()) {
                score += 25;
                flags.add("PROXY_DETECTED");
            }
            // The three network flags can stack: VPN, proxy and Tor together give 95, CRITICAL on
            // their own.
            if (vpnCheck.isTor()) {
                score += 40;
                flags.add("TOR_DETECTED");
            }
        }
        
        if (plugin.getAltDetector() != null) {
            int altCount = plugin.getAltDetector().getAltCount(player.getUniqueId());
            // More than three alts is required, so four is the smallest count that adds 20.
            if (altCount > 3) {
                score += 20;
                flags.add("MULTIPLE_ALTS");
            }
        }
        
        if (plugin.getClusterDetector() != null) {
            List<AccountCluster> clusters = 
                plugin.getClusterDetector().getPlayerClusters(player.getUniqueId());
            if (!clusters.isEmpty()) {
                // Ten points per cluster, so membership in three clusters adds 30.
                score += clusters.size() * 10;
                flags.add("ACCOUNT_CLUSTER");
            }
        }
        
        long accountAge = System.currentTimeMillis() - player.getFirstPlayed();
        // 86,400,000 ms is 24 hours, so only accounts first seen within the last day get the 15
        // points.
        if (accountAge < 86400000) {
            score += 15;
            flags.add("NEW_ACCOUNT");
        }
        
        if (plugin.getTrustSystem() != null) {
            int trustScore = plugin.getTrustSystem().getTrustScore(player.getUniqueId());
            // A trust score of exactly 30 does not count as low.
            if (trustScore < 30) {
                score += 20;
                flags.add("LOW_TRUST");
            }
        }
        
        if (plugin.getStorageProvider() != null) {
            List<Punishment> punishments = 
                plugin.getStorageProvider().loadPlayerPunishments(player.getUniqueId());
            if (!punishments.isEmpty()) {
                // Five points per recorded punishment, so four punishments add 20.
                score += punishments.size() * 5;
                flags.add("PUNISHMENT_HISTORY");
            }
        }
        
        profile.setRiskScore(score);
        profile.setFlags(flags);
        profile.setRiskLevel(calculateRiskLevel(score));
        
        // The country check finishes later and adjusts the profile in place
        if (plugin.getGeoIPService() != null) {
            // The country list is read from config inside the callback, so each lookup uses the
            // list as it stands when its result arrives.
            plugin.getGeoIPService().lookupAsync(ip, result -> {
                if (result != null) {
                    String country = result.getCountry();
                    List<String> highRiskCountries = plugin.getConfigManager().getConfig()
                        .getStringList("risk.highRiskCountries");
                    if (highRiskCountries.contains(country)) {
                        // The level is captured before the score changes so an already alerted
                        // profile is not alerted twice; 35 (LOW) plus 10 becomes 45 (MEDIUM) and
                        // alerts, while 55 plus 10 does not.
                        boolean alerted = profile.getRiskLevel().ordinal() >= RiskLevel.MEDIUM.ordinal();
                        profile.addFlag("HIGH_RISK_COUNTRY");
                        profile.addRiskScore(10);
                        profile.setRiskLevel(calculateRiskLevel(profile.getRiskScore()));
                        if (!alerted && profile.getRiskLevel().ordinal() >= RiskLevel.MEDIUM.ordinal()) {
                            alertStaff(player, profile);
                        }
                    }
                }
            });
        }
        
        return profile;
    }
    
    private RiskLevel calculateRiskLevel(int score) {
        // Thresholds are inclusive: 80 and up is CRITICAL, 60 to 79 HIGH, 40 to 59 MEDIUM, 20 to
        // 39 LOW, below 20 NONE.
        if (score >= 80) return RiskLevel.CRITICAL;
        if (score >= 60) return RiskLevel.HIGH;
        if (score >= 40) return RiskLevel.MEDIUM;
        if (score >= 20) return RiskLevel.LOW;
        return RiskLevel.NONE;
    }
    
    private void alertStaff(Player player, RiskProfile profile) {
        String message = "§c[Risk Alert] §e" + player.getName() + " §7- " + 
                        profile.getRiskLevel().getDisplay() + " §7(Score: " + 
                        profile.getRiskScore() + ")";
        
        // Flags go on a second line after a newline, and only when at least one was raised.
        if (!profile.getFlags().isEmpty()) {
            message += "\n§7Flags: §f" + String.join(", ", profile.getFlags());
        }
        
        // message is reassigned above, so this effectively final copy is what the lambda below can
        // capture.
        String finalMessage = message;
        
        // Only online players holding the unified.risk.alerts permission receive the alert.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.risk.alerts"))
            .forEach(p -> p.sendMessage(finalMessage));
        
        if (profile.getRiskLevel() == RiskLevel.CRITICAL) {
            // The kick happens only for CRITICAL profiles and only when risk.autoKickCritical is
            // set, since it defaults to false, and is scheduled on the server's main thread.
            if (plugin.getConfigManager().getConfig().getBoolean("risk.autoKickCritical", false)) {
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    player.kickPlayer("§cSecurity check failed. Please contact an administrator.")
                );
            }
        }
    }
    
    public RiskProfile getProfile(UUID uuid) {
        // Returns null until the async analysis for that player has stored a profile.
        return profiles.get(uuid);
    }
    
    public Map<UUID, RiskProfile> getAllProfiles() {
        // The map is copied but the profiles are not, so later GeoIP changes still show through
        // the returned profile objects.
        return new ConcurrentHashMap<>(profiles);
    }
}
