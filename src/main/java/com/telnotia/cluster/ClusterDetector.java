/*
 * Indexes players by IP and by optional hardware ID, with each key mapping to a concurrent set of
 * UUIDs. The queries wrap these live sets in AccountCluster views instead of copying them. A
 * player shows up only after addToCluster is called. Risk scores add up the size of every cluster
 * a player shares with others, and hardware clusters count double.
 */
package com.telnotia.cluster;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterDetector {
    
    private final TelnoTiaMgr plugin;
    private final Map<String, Set<UUID>> ipClusters;
    private final Map<String, Set<UUID>> hardwareIdClusters;
    private final Map<UUID, String> playerHardwareIds;
    
    public ClusterDetector(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.ipClusters = new ConcurrentHashMap<>();
        this.hardwareIdClusters = new ConcurrentHashMap<>();
        this.playerHardwareIds = new ConcurrentHashMap<>();
    }
    
    /**
     * ip must not be null, because ConcurrentHashMap rejects null keys. A null or empty hardwareId
     * records only the IP.
     */
    public void addToCluster(UUID uuid, String ip, String hardwareId) {
        // IP cluster
        ipClusters.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(uuid);
        
        // Hardware ID cluster (if available)
        if (hardwareId != null && !hardwareId.isEmpty()) {
            hardwareIdClusters.computeIfAbsent(hardwareId, k -> ConcurrentHashMap.newKeySet()).add(uuid);
            // Only the latest hardware ID per player is kept here, while earlier hardware sets
            // still list the player.
            playerHardwareIds.put(uuid, hardwareId);
        }
    }
    
    public AccountCluster getIPCluster(String ip) {
        // An unknown IP yields an empty cluster rather than null.
        Set<UUID> accounts = ipClusters.getOrDefault(ip, Collections.emptySet());
        return new AccountCluster(ip, "IP", accounts);
    }
    
    public AccountCluster getHardwareCluster(String hardwareId) {
        Set<UUID> accounts = hardwareIdClusters.getOrDefault(hardwareId, Collections.emptySet());
        return new AccountCluster(hardwareId, "HARDWARE", accounts);
    }
    
    public List<AccountCluster> getPlayerClusters(UUID uuid) {
        List<AccountCluster> clusters = new ArrayList<>();
        
        // Find all IP clusters containing this player
        for (Map.Entry<String, Set<UUID>> entry : ipClusters.entrySet()) {
            // Clusters of one are skipped, so a player alone on an IP gets no entry.
            if (entry.getValue().contains(uuid) && entry.getValue().size() > 1) {
                clusters.add(new AccountCluster(entry.getKey(), "IP", entry.getValue()));
            }
        }
        
        // Find hardware cluster
        String hardwareId = playerHardwareIds.get(uuid);
        if (hardwareId != null) {
            Set<UUID> hwCluster = hardwareIdClusters.get(hardwareId);
            if (hwCluster != null && hwCluster.size() > 1) {
                clusters.add(new AccountCluster(hardwareId, "HARDWARE", hwCluster));
            }
        }
        
        return clusters;
    }
    
    public List<AccountCluster> getAllSuspiciousClusters() {
        // Default is 3. IP and hardware clusters at or above it are both returned, each as its own
        // entry.
        int threshold = plugin.getConfigManager().getConfig()
            .getInt("cluster.suspiciousThreshold", 3);
        
        List<AccountCluster> suspicious = new ArrayList<>();
        
        // Check IP clusters
        for (Map.Entry<String, Set<UUID>> entry : ipClusters.entrySet()) {
            if (entry.getValue().size() >= threshold) {
                suspicious.add(new AccountCluster(entry.getKey(), "IP", entry.getValue()));
            }
        }
        
        // Check hardware ID clusters
        for (Map.Entry<String, Set<UUID>> entry : hardwareIdClusters.entrySet()) {
            if (entry.getValue().size() >= threshold) {
                suspicious.add(new AccountCluster(entry.getKey(), "HARDWARE", entry.getValue()));
            }
        }
        
        return suspicious;
    }
    
    public Map<UUID, Integer> getClusterRiskScores() {
        Map<UUID, Integer> scores = new HashMap<>();
        
        // Calculate risk based on cluster sizes
        for (Set<UUID> cluster : ipClusters.values()) {
            if (cluster.size() > 1) {
                for (UUID uuid : cluster) {
                    // Each shared cluster adds its size. For example, an IP cluster of 3 plus a
                    // hardware cluster of 2 gives 3 + 2×2 = 7.
                    scores.merge(uuid, cluster.size(), Integer::sum);
                }
            }
        }
        
        for (Set<UUID> cluster : hardwareIdClusters.values()) {
            if (cluster.size() > 1) {
                for (UUID uuid : cluster) {
                    scores.merge(uuid, cluster.size() * 2, Integer::sum); // Hardware ID worth more
                }
            }
        }
        
        return scores;
    }
    
    public void removePlayer(UUID uuid) {
        for (Set<UUID> cluster : ipClusters.values()) {
            // Sets that become empty stay in the maps.
            cluster.remove(uuid);
        }
        for (Set<UUID> cluster : hardwareIdClusters.values()) {
            cluster.remove(uuid);
        }
        playerHardwareIds.remove(uuid);
    }
    
    public int getClusterCount() {
        // Counts only IP clusters with more than one account.
        return (int) ipClusters.values().stream()
            .filter(set -> set.size() > 1)
            .count();
    }
}
