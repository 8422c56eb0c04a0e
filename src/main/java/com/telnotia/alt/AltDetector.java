/*
 * Finds other accounts whose stored IP history overlaps a joining player's history. Each new
 * pairing of alt account and shared IP is recorded once, in memory and in storage, and staff with
 * the notify permission are alerted. When auto-tempban is on and confidence passes 0.75, the
 * shared IP is also banned. The cache is filled from storage in the background when the object is
 * built. The `stored` set marks detections that are already written, so the periodic save writes
 * only the others.
 */
package com.telnotia.alt;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.AltDetection;
import com.telnotia.model.PlayerIPData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class AltDetector {
    
    private final TelnoTiaMgr plugin;
    /**
     * Detections are keyed by the joining player's UUID. Each list is copy-on-write, so readers
     * can iterate it while the async check appends to it.
     */
    private final Map<UUID, List<AltDetection>> detectionCache;
    private final Set<AltDetection> stored = ConcurrentHashMap.newKeySet(); // in storage already: auto-saves skip them
    
    public AltDetector(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.detectionCache = new ConcurrentHashMap<>();
        loadAllDetections();
    }
    
    private void loadAllDetections() {
        // This runs off the caller's thread, so right after construction the cache and the stored
        // set may stay empty until storage returns.
        plugin.getAsyncUtil().runAsync(() -> {
            List<AltDetection> allDetections = plugin.getStorageProvider().loadAllAltDetections();
            stored.addAll(allDetections);
            allDetections.forEach(detection -> 
                detectionCache.computeIfAbsent(detection.getPlayerUuid(), k -> new CopyOnWriteArrayList<>())
                    .add(detection)
            );
            plugin.getLogger().info("Loaded " + allDetections.size() + " alt detections.");
        });
    }
    
    public void checkForAlts(Player player) {
        UUID playerUuid = player.getUniqueId();
        
        // The whitelist is matched by player name, and this check runs on the calling thread
        // before any async work starts.
        if (plugin.getConfigManager().shouldIgnoreWhitelist() && 
            plugin.getConfigManager().getWhitelistedPlayers().contains(player.getName())) {
            return;
        }
        
        plugin.getAsyncUtil().runAsync(() -> {
            PlayerIPData playerData = plugin.getIPTracker().getPlayerData(playerUuid);
            // Without tracked IP data for this player there is nothing to compare.
            if (playerData == null) return;
            
            List<String> playerIPs = playerData.getIpHistory();
            
            for (PlayerIPData otherData : plugin.getIPTracker().getAllData().values()) {
                if (otherData.getUuid().equals(playerUuid)) continue;
                
                // Copying keeps the player's own history intact when retainAll runs. The result
                // keeps the player's order and any repeated entries, and its size is what is
                // tested against the threshold.
                List<String> sharedIPs = new ArrayList<>(playerIPs);
                sharedIPs.retainAll(otherData.getIpHistory());
                
                if (sharedIPs.size() >= plugin.getConfigManager().getSharedIPThreshold()) {
                    // Each shared IP gets its own detection, alert and possible ban.
                    for (String sharedIP : sharedIPs) {
                        if (getDetections(playerUuid).stream().anyMatch(known -> known.getAltUuid().equals(otherData.getUuid())
                            && known.getSharedIP().equals(sharedIP))) continue; // detected before: no new row, alert or ban
                        double confidence = calculateConfidence(playerData, otherData, sharedIP);
                        
                        AltDetection detection = new AltDetection(
                            playerUuid,
                            otherData.getUuid(),
                            sharedIP,
                            System.currentTimeMillis(),
                            confidence
                        );
                        
                        // Marked as stored before the direct save, so saveDetections does not
                        // write it a second time.
                        stored.add(detection);
                        detectionCache.computeIfAbsent(playerUuid, k -> new CopyOnWriteArrayList<>())
                            .add(detection);
                        plugin.getStorageProvider().saveAltDetection(detection);
                        
                        notifyStaff(player, otherData.getUsername(), sharedIP, confidence);
                        
                        // The test is strictly above 0.75, so both bonuses are not needed: a
                        // current-IP match alone gives 0.8 and qualifies, while the time bonus
                        // alone gives 0.7 and does not.
                        if (plugin.getConfigManager().shouldAutoTempban() && confidence > 0.75) {
                            int duration = plugin.getConfigManager().getTempbanDurationSeconds();
                            // Converts seconds to milliseconds in long arithmetic; 3600 becomes
                            // 3,600,000.
                            plugin.getBanManager().banIP(sharedIP, "Suspected alt account", "System", duration * 1000L);
                        }
                    }
                }
            }
        });
    }
    
    public int getAltCount(UUID uuid) {
        List<AltDetection> detections = detectionCache.get(uuid);
        if (detections == null) return 0;
        
        // Counts distinct alt accounts, since an alt that shares two IPs is recorded twice.
        Set<UUID> uniqueAlts = new HashSet<>();
        for (AltDetection detection : detections) {
            uniqueAlts.add(detection.getAltUuid());
        }
        return uniqueAlts.size();
    }
    
    /**
     * Starts at 0.5. It adds 0.3 when both players' current IP is the shared one, and 0.2 when
     * their last joins are fewer whole days apart than the configured window. For example, a
     * shared current IP with joins 30 hours apart (1 day) and a 7-day window gives 1.0.
     */
    private double calculateConfidence(PlayerIPData player1, PlayerIPData player2, String sharedIP) {
        double confidence = 0.5;
        
        if (player1.getCurrentIP().equals(sharedIP) && player2.getCurrentIP().equals(sharedIP)) {
            confidence += 0.3;
        }
        
        long timeDiff = Math.abs(player1.getLastJoin() - player2.getLastJoin());
        // Integer division truncates to whole days, so 47 hours counts as 1.
        long daysDiff = timeDiff / (1000 * 60 * 60 * 24);
        if (daysDiff < plugin.getConfigManager().getAltTimeWindowDays()) {
            confidence += 0.2;
        }
        
        return Math.min(confidence, 1.0);
    }
    
    private void notifyStaff(Player player, String altName, String sharedIP, double confidence) {
        // Confidence is shown as a rounded percentage, so 0.8 appears as 80%.
        String message = plugin.getConfigManager().getMessage("alt.detected")
            .replace("%player%", player.getName())
            .replace("%alt%", altName)
            .replace("%ip%", sharedIP)
            .replace("%confidence%", String.format("%.0f%%", confidence * 100));
        
        // Only online players holding the notify permission receive it.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.alt.notify"))
            .forEach(p -> p.sendMessage(message));
    }
    
    public List<AltDetection> getDetections(UUID uuid) {
        // Returns the live cache list, or an immutable empty list when nothing is recorded.
        return detectionCache.getOrDefault(uuid, Collections.emptyList());
    }
    
    public void saveDetections() {
        plugin.getAsyncUtil().runAsync(() -> {
            // stored::add returns true only for detections not yet in the set, so each one is
            // marked and written only once.
            detectionCache.values().forEach(detections -> 
                detections.stream().filter(stored::add).forEach(detection -> plugin.getStorageProvider().saveAltDetection(detection))
            );
        });
    }
}
