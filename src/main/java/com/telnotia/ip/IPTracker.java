/*
 * Tracks each player's IP history, keyed by UUID, in an in-memory map loaded synchronously from
 * storage at construction. trackPlayer updates a record on join and saves it asynchronously. The
 * lookup methods search the same map for records by name, by IP, and for IPs that two players have
 * in common. getPlayerIP turns a player into the IP string, masked when configured, and BanManager
 * uses it too.
 */
package com.telnotia.ip;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.PlayerIPData;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class IPTracker {
    
    private final TelnoTiaMgr plugin;
    private final Map<UUID, PlayerIPData> ipDataCache;
    
    public IPTracker(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.ipDataCache = new ConcurrentHashMap<>();
        
        loadAllData();
    }
    
    // Loaded before any join: a record tracked first would be replaced by the stored one, and its save overwrite it
    private void loadAllData() {
        // Runs on the constructing thread, so construction waits for storage to answer.
        var allData = plugin.getStorageProvider().loadAllPlayerIPData();
        allData.forEach(data -> ipDataCache.put(data.getUuid(), data));
        plugin.getLogger().info("Loaded " + allData.size() + " player IP records.");
    }
    
    public void trackPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        String username = player.getName();
        String ip = getPlayerIP(player);
        
        // A player without a socket address is not recorded at all.
        if (ip == null) return;
        
        // A record is created the first time a UUID is seen; after that the existing record is
        // reused and updated in place.
        PlayerIPData data = ipDataCache.computeIfAbsent(uuid, 
            k -> new PlayerIPData(uuid, username));
        
        // The username is overwritten on each join, so name lookups follow renames.
        data.setUsername(username);
        data.setCurrentIP(ip);
        data.addIP(ip);
        
        long now = System.currentTimeMillis();
        // firstJoin of 0 marks a record that has never joined, so it is set only once.
        if (data.getFirstJoin() == 0) {
            data.setFirstJoin(now);
        }
        data.setLastJoin(now);
        
        // Save async
        plugin.getAsyncUtil().runAsync(() -> {
            // Saves the same object the cache holds, so changes made before the write runs may be
            // saved as well.
            plugin.getStorageProvider().savePlayerIPData(data);
        });
    }
    
    public PlayerIPData getPlayerData(UUID uuid) {
        return ipDataCache.get(uuid);
    }
    
    public PlayerIPData getPlayerData(String username) {
        // Case-insensitive; if several records share a name, which one is returned depends on map
        // iteration order, and null comes back when none match.
        return ipDataCache.values().stream()
            .filter(data -> data.getUsername().equalsIgnoreCase(username))
            .findFirst()
            .orElse(null);
    }
    
    public List<PlayerIPData> getPlayersWithIP(String ip) {
        return ipDataCache.values().stream()
            .filter(data -> data.getIpHistory().contains(ip))
            .collect(Collectors.toList());
    }
    
    public List<String> getSharedIPs(UUID uuid1, UUID uuid2) {
        PlayerIPData data1 = ipDataCache.get(uuid1);
        PlayerIPData data2 = ipDataCache.get(uuid2);
        
        if (data1 == null || data2 == null) {
            return Collections.emptyList();
        }
        
        List<String> shared = new ArrayList<>(data1.getIpHistory());
        // Keeps the entries of the first history that also appear in the second, in the first's
        // order: [a, b, c] and [b, c, d] give [b, c].
        shared.retainAll(data2.getIpHistory());
        
        return shared;
    }
    
    public Map<UUID, List<String>> findAllSharedIPs(UUID uuid) {
        PlayerIPData targetData = ipDataCache.get(uuid);
        if (targetData == null) return Collections.emptyMap();
        
        Map<UUID, List<String>> sharedMap = new HashMap<>();
        
        for (PlayerIPData otherData : ipDataCache.values()) {
            // The target is skipped so it is not reported as sharing every IP with itself.
            if (otherData.getUuid().equals(uuid)) continue;
            
            List<String> shared = new ArrayList<>(targetData.getIpHistory());
            shared.retainAll(otherData.getIpHistory());
            
            // Only players with at least one common IP appear, so the map is empty when nobody
            // shares one.
            if (!shared.isEmpty()) {
                sharedMap.put(otherData.getUuid(), shared);
            }
        }
        
        return sharedMap;
    }
    
    public void deletePlayerData(UUID uuid) {
        ipDataCache.remove(uuid);
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().deletePlayerIPData(uuid);
        });
    }
    
    public void saveAll() {
        plugin.getAsyncUtil().runAsync(() -> {
            ipDataCache.values().forEach(data -> {
                plugin.getStorageProvider().savePlayerIPData(data);
            });
        });
    }
    
    public String getPlayerIP(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address == null) return null;
        
        String ip = address.getAddress().getHostAddress();
        
        if (plugin.getConfigManager().shouldObfuscateIPs()) {
            return obfuscateIP(ip);
        }
        
        return ip;
    }
    
    private String obfuscateIP(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length == 4) {
            return parts[0] + "." + parts[1] + ".***." + parts[3];
        }
        return ip;
    }
    
    public Map<UUID, PlayerIPData> getAllData() {
        // The copy keeps callers from changing the cache's keys, but the PlayerIPData values are
        // the same objects, so changing them changes the cache.
        return new HashMap<>(ipDataCache);
    }
}
