/*
 * Keeps each player's accumulated playtime in a concurrent in-memory map keyed by UUID, filled
 * from the storage provider at construction and written back through async tasks. startSession
 * marks a record online and stamps the session start; endSession adds the elapsed time to the
 * total and clears the flag, so the cached total grows only when a session ends. Readers and
 * saveAll add the running session of an online player to a fresh copy instead of the cached
 * record, so that time is not counted again when endSession adds it. Name lookups scan every
 * cached record.
 */
package com.telnotia.player;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.PlaytimeData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PlaytimeTracker {
    private final TelnoTiaMgr plugin;
    private final Map<UUID, PlaytimeData> playtimeCache;
    
    public PlaytimeTracker(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.playtimeCache = new ConcurrentHashMap<>();
        
        loadAllData();
    }
    
    // Loaded before any join: a session started first would be replaced by the stored record, and its save overwrite it
    private void loadAllData() {
        // Each loaded record is put by UUID, so a later record with the same UUID replaces an
        // earlier one in the cache.
        List<PlaytimeData> allData = plugin.getStorageProvider().loadAllPlaytimeData();
        allData.forEach(data -> {
            data.setOnline(false); // stored with the running session added: nobody is online at start
            playtimeCache.put(data.getUuid(), data);
        });
        plugin.getLogger().info("Loaded " + allData.size() + " playtime records.");
    }
    
    public void startSession(Player player) {
        UUID uuid = player.getUniqueId();
        // A first-time player gets a new record under their current name; a returning player
        // reuses the record loaded from storage.
        PlaytimeData data = playtimeCache.computeIfAbsent(uuid, 
            k -> new PlaytimeData(uuid, player.getName()));
        
        // The name is refreshed on every join, so name lookups and the stored record follow a
        // player who has changed names.
        data.setUsername(player.getName());
        data.setSessionStart(System.currentTimeMillis());
        data.setLastActivity(System.currentTimeMillis());
        data.setOnline(true);
        
        // The lambda holds the live cached record, so the save writes whatever state that object
        // has when the task actually runs.
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().savePlaytimeData(data);
        });
    }
    
    public void endSession(Player player) {
        UUID uuid = player.getUniqueId();
        PlaytimeData data = playtimeCache.get(uuid);
        
        // The online check turns a second endSession, or one with no matching start, into a no-op,
        // so a session is never added twice.
        if (data != null && data.isOnline()) {
            // With a start of 1,000,000 and a current time of 4,600,000, 3,600,000 ms (one hour)
            // is added to the total.
            long sessionTime = System.currentTimeMillis() - data.getSessionStart();
            data.addPlaytime(sessionTime);
            data.setOnline(false);
            
            plugin.getAsyncUtil().runAsync(() -> {
                plugin.getStorageProvider().savePlaytimeData(data);
            });
        }
    }
    
    public void updateActivity(Player player) {
        UUID uuid = player.getUniqueId();
        PlaytimeData data = playtimeCache.get(uuid);
        
        // Activity is recorded only while a session is open, so offline or unknown players are
        // ignored.
        if (data != null && data.isOnline()) {
            data.setLastActivity(System.currentTimeMillis());
        }
    }
    
    public long getTotalPlaytime(UUID uuid) {
        PlaytimeData data = getPlaytimeData(uuid);
        // An unknown UUID yields 0; an online player's total includes the session still running.
        return data != null ? data.getTotalPlaytime() : 0;
    }
    
    public PlaytimeData getPlaytimeData(UUID uuid) {
        PlaytimeData data = playtimeCache.get(uuid);
        
        // With a cached total of 7,200,000 and 600,000 ms in the current session, the copy reports
        // 7,800,000 while the cached record stays at 7,200,000.
        if (data != null && data.isOnline()) {
            long currentSession = System.currentTimeMillis() - data.getSessionStart();
            PlaytimeData copy = new PlaytimeData(data.getUuid(), data.getUsername());
            copy.setTotalPlaytime(data.getTotalPlaytime() + currentSession);
            copy.setSessionStart(data.getSessionStart());
            copy.setLastActivity(data.getLastActivity());
            copy.setOnline(data.isOnline());
            return copy;
        }
        
        // Offline players get the cached object itself and unknown ones null, so changes a caller
        // makes to an offline record reach the cache.
        return data;
    }
    
    public PlaytimeData getPlaytimeData(String username) {
        // Matching ignores case and takes the first record in the map's iteration order, which is
        // unspecified if several records share a name; no match returns null.
        return playtimeCache.values().stream()
            .filter(data -> data.getUsername().equalsIgnoreCase(username))
            .findFirst()
            .orElse(null);
    }
    
    public List<PlaytimeData> getTopPlaytime(int limit) {
        // Each UUID goes through getPlaytimeData so online players rank with their running
        // session, then the list is sorted by total, highest first, cut to limit, and returned
        // unmodifiable.
        return playtimeCache.keySet().stream()
            .map(this::getPlaytimeData)
            .sorted((a, b) -> Long.compare(b.getTotalPlaytime(), a.getTotalPlaytime()))
            .limit(limit)
            .toList();
    }
    
    public void deletePlayerData(UUID uuid) {
        // The cache entry disappears at once while the storage delete runs later in an async task.
        playtimeCache.remove(uuid);
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().deletePlaytimeData(uuid);
        });
    }
    
    public void saveAll() {
        plugin.getAsyncUtil().runAsync(() -> {
            // One async task saves every record; online ones are written as a snapshot whose total
            // includes the session so far, leaving the cached total for endSession to update.
            playtimeCache.values().forEach(data -> {
                if (data.isOnline()) {
                    long currentSession = System.currentTimeMillis() - data.getSessionStart();
                    PlaytimeData saveData = new PlaytimeData(data.getUuid(), data.getUsername());
                    saveData.setTotalPlaytime(data.getTotalPlaytime() + currentSession);
                    saveData.setSessionStart(data.getSessionStart());
                    saveData.setLastActivity(data.getLastActivity());
                    saveData.setOnline(data.isOnline());
                    plugin.getStorageProvider().savePlaytimeData(saveData);
                } else {
                    plugin.getStorageProvider().savePlaytimeData(data);
                }
            });
        });
    }
    
    public String formatPlaytime(long milliseconds) {
        // Each unit comes from truncating integer division; 90,061,000 ms gives 90061 s, 1501 min,
        // 25 h and 1 day, formatted as "1d 1h 1m".
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return String.format("%dd %dh %dm", days, hours % 24, minutes % 60);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }
}
