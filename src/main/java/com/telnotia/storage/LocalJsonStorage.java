/*
 * Keeps every storage record in memory and mirrors each kind of record to its own pretty-printed
 * JSON file under a data subfolder of the plugin folder. initialize must run before any other
 * call: it creates the folder, sets empty collections and then replaces each one with the contents
 * of its file when that file exists. Each save, update, delete or remove call changes the
 * in-memory collection and then rewrites that kind's whole file, while every read only scans
 * memory. All public methods are synchronized on this instance, so they share one lock with close,
 * which writes all seven files once more.
 */
package com.telnotia.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnotia.TelnoTiaMgr;
import com.telnotia.coreprotect.BlockLogEntry;
import com.telnotia.model.AltDetection;
import com.telnotia.model.IPBan;
import com.telnotia.model.LogEntry;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.PlaytimeData;
import com.telnotia.model.Punishment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

public class LocalJsonStorage implements StorageProvider {
    private final TelnoTiaMgr plugin;
    /**
     * Built once in the constructor and shared by all load and save helpers; indented output makes
     * the files readable by hand.
     */
    private final Gson gson;
    
    /**
     * Set by initialize; every file path is resolved against it, so no load or save may run before
     * initialize.
     */
    private File dataFolder;
    /**
     * Keyed by player UUID, so each player holds at most one record and a new save replaces the
     * old one.
     */
    private Map<UUID, PlayerIPData> playerIPDataMap;
    /**
     * Keyed by the ban's IP string, one ban per address.
     */
    private Map<String, IPBan> ipBanMap;
    /**
     * Append-only list: the same detection saved twice is stored twice.
     */
    private List<AltDetection> altDetections;
    private Map<UUID, PlaytimeData> playtimeDataMap;
    /**
     * Keyed by the punishment id, so save and update both overwrite any entry with the same id.
     */
    private Map<String, Punishment> punishmentMap;
    /**
     * Capped at the newest 10000 entries in insertion order by saveLogEntry.
     */
    private List<LogEntry> logEntries;
    /**
     * Capped at the newest 50000 entries in insertion order by saveBlockLog.
     */
    private List<BlockLogEntry> blockLogEntries;
    
    public LocalJsonStorage(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }
    
    @Override
    public synchronized void initialize() throws Exception {
        // Files live in a "data" subfolder so they stay apart from other contents of the plugin
        // folder.
        dataFolder = new File(plugin.getDataFolder(), "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        
        // Collections start empty so that a missing or empty file still leaves a usable, non-null
        // collection after loading.
        playerIPDataMap = new HashMap<>();
        ipBanMap = new HashMap<>();
        altDetections = new ArrayList<>();
        playtimeDataMap = new HashMap<>();
        punishmentMap = new HashMap<>();
        logEntries = new ArrayList<>();
        blockLogEntries = new ArrayList<>();
        
        // Must follow the assignments above, because each loader only swaps in a collection when
        // its file holds data and otherwise keeps the empty one.
        loadAllData();
        
        plugin.getLogger().info("Local JSON storage initialized successfully.");
    }
    
    @Override
    public synchronized void close() {
        // Writes every collection even if nothing changed since its last save, so the files match
        // memory at shutdown.
        saveAllData();
    }
    
    /**
     * Each loader handles its own file and logs its own I/O failure, so one unreadable file leaves
     * the others still loading.
     */
    private void loadAllData() {
        loadPlayerIPData();
        loadIPBans();
        loadAltDetections();
        loadPlaytimeData();
        loadPunishments();
        loadLogEntries();
        loadBlockLogs();
    }
    
    private void saveAllData() {
        savePlayerIPDataToFile();
        saveIPBansToFile();
        saveAltDetectionsToFile();
        savePlaytimeDataToFile();
        savePunishmentsToFile();
        saveLogEntriesToFile();
        saveBlockLogsToFile();
    }
    
    /**
     * Same pattern for all seven loaders: no file means the empty default stays; a file is parsed
     * with a TypeToken so Gson knows the generic key and element types.
     */
    private void loadPlayerIPData() {
        File file = new File(dataFolder, "player_ip_data.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<UUID, PlayerIPData>>(){}.getType();
                Map<UUID, PlayerIPData> loaded = gson.fromJson(reader, type);
                // Gson returns null when the reader holds no JSON at all, for example a
                // zero-length file; the empty default is kept in that case.
                if (loaded != null) {
                    playerIPDataMap = loaded;
                }
            } catch (IOException e) {
                // On an I/O failure the empty default stays in place, so a later save would write
                // that empty collection over the file.
                plugin.getLogger().warning("Failed to load player IP data: " + e.getMessage());
            }
        }
    }
    
    /**
     * Same pattern for all seven savers: FileWriter truncates the file and the whole collection is
     * written again, not just the changed record.
     */
    private void savePlayerIPDataToFile() {
        File file = new File(dataFolder, "player_ip_data.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(playerIPDataMap, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save player IP data: " + e.getMessage());
        }
    }
    
    private void loadIPBans() {
        File file = new File(dataFolder, "ip_bans.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, IPBan>>(){}.getType();
                Map<String, IPBan> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    ipBanMap = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load IP bans: " + e.getMessage());
            }
        }
    }
    
    private void saveIPBansToFile() {
        File file = new File(dataFolder, "ip_bans.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(ipBanMap, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save IP bans: " + e.getMessage());
        }
    }
    
    private void loadAltDetections() {
        File file = new File(dataFolder, "alt_detections.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<List<AltDetection>>(){}.getType();
                List<AltDetection> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    altDetections = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load alt detections: " + e.getMessage());
            }
        }
    }
    
    private void saveAltDetectionsToFile() {
        File file = new File(dataFolder, "alt_detections.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(altDetections, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save alt detections: " + e.getMessage());
        }
    }
    
    private void loadPlaytimeData() {
        File file = new File(dataFolder, "playtime_data.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<UUID, PlaytimeData>>(){}.getType();
                Map<UUID, PlaytimeData> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    playtimeDataMap = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load playtime data: " + e.getMessage());
            }
        }
    }
    
    private void savePlaytimeDataToFile() {
        File file = new File(dataFolder, "playtime_data.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(playtimeDataMap, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save playtime data: " + e.getMessage());
        }
    }
    
    private void loadPunishments() {
        File file = new File(dataFolder, "punishments.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, Punishment>>(){}.getType();
                Map<String, Punishment> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    punishmentMap = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load punishments: " + e.getMessage());
            }
        }
    }
    
    private void savePunishmentsToFile() {
        File file = new File(dataFolder, "punishments.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(punishmentMap, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save punishments: " + e.getMessage());
        }
    }
    
    private void loadLogEntries() {
        File file = new File(dataFolder, "log_entries.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<List<LogEntry>>(){}.getType();
                List<LogEntry> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    logEntries = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load log entries: " + e.getMessage());
            }
        }
    }
    
    private void saveLogEntriesToFile() {
        File file = new File(dataFolder, "log_entries.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(logEntries, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save log entries: " + e.getMessage());
        }
    }
    
    private void loadBlockLogs() {
        File file = new File(dataFolder, "block_logs.json");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<List<BlockLogEntry>>(){}.getType();
                List<BlockLogEntry> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    blockLogEntries = loaded;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load block logs: " + e.getMessage());
            }
        }
    }
    
    private void saveBlockLogsToFile() {
        File file = new File(dataFolder, "block_logs.json");
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(blockLogEntries, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save block logs: " + e.getMessage());
        }
    }
    
    @Override
    public synchronized void savePlayerIPData(PlayerIPData data) {
        // Writes through at once, so the file reflects the change before the method returns; the
        // cost grows with the size of the whole map.
        playerIPDataMap.put(data.getUuid(), data);
        savePlayerIPDataToFile();
    }
    
    @Override
    public synchronized PlayerIPData loadPlayerIPData(UUID uuid) {
        return playerIPDataMap.get(uuid);
    }
    
    @Override
    public synchronized List<PlayerIPData> loadAllPlayerIPData() {
        // Returns a fresh list so callers can add or remove without touching the cache, though the
        // record objects are the same instances held in the map.
        return new ArrayList<>(playerIPDataMap.values());
    }
    
    @Override
    public synchronized void deletePlayerIPData(UUID uuid) {
        playerIPDataMap.remove(uuid);
        savePlayerIPDataToFile();
    }
    
    @Override
    public synchronized void saveIPBan(IPBan ban) {
        // A second ban on the same IP replaces the first.
        ipBanMap.put(ban.getIp(), ban);
        saveIPBansToFile();
    }
    
    @Override
    public synchronized void removeIPBan(String ip) {
        // Removing an IP that has no ban still rewrites the file.
        ipBanMap.remove(ip);
        saveIPBansToFile();
    }
    
    @Override
    public synchronized IPBan loadIPBan(String ip) {
        return ipBanMap.get(ip);
    }
    
    @Override
    public synchronized List<IPBan> loadAllIPBans() {
        return new ArrayList<>(ipBanMap.values());
    }
    
    @Override
    public synchronized void saveAltDetection(AltDetection detection) {
        // No duplicate check: every call adds one more element.
        altDetections.add(detection);
        saveAltDetectionsToFile();
    }
    
    @Override
    public synchronized List<AltDetection> loadAltDetections(UUID uuid) {
        List<AltDetection> result = new ArrayList<>();
        // Linear scan over all detections; results keep the order in which detections were saved.
        for (AltDetection detection : altDetections) {
            if (detection.getPlayerUuid().equals(uuid)) {
                result.add(detection);
            }
        }
        return result;
    }
    
    @Override
    public synchronized List<AltDetection> loadAllAltDetections() {
        return new ArrayList<>(altDetections);
    }
    
    @Override
    public synchronized void savePlaytimeData(PlaytimeData data) {
        playtimeDataMap.put(data.getUuid(), data);
        savePlaytimeDataToFile();
    }
    
    @Override
    public synchronized PlaytimeData loadPlaytimeData(UUID uuid) {
        return playtimeDataMap.get(uuid);
    }
    
    @Override
    public synchronized List<PlaytimeData> loadAllPlaytimeData() {
        return new ArrayList<>(playtimeDataMap.values());
    }
    
    @Override
    public synchronized void deletePlaytimeData(UUID uuid) {
        playtimeDataMap.remove(uuid);
        savePlaytimeDataToFile();
    }
    
    @Override
    public synchronized void savePunishment(Punishment punishment) {
        // Shares its body with updatePunishment, because a put with an existing id already
        // replaces the old record.
        punishmentMap.put(punishment.getId(), punishment);
        savePunishmentsToFile();
    }
    
    @Override
    public synchronized void updatePunishment(Punishment punishment) {
        savePunishment(punishment);
    }
    
    @Override
    public synchronized Punishment loadPunishment(String punishmentId) {
        return punishmentMap.get(punishmentId);
    }
    
    @Override
    public synchronized List<Punishment> loadPlayerPunishments(UUID uuid) {
        List<Punishment> result = new ArrayList<>();
        // Iterates a HashMap, so the order of the returned punishments is not defined.
        for (Punishment punishment : punishmentMap.values()) {
            if (punishment.getTargetUuid().equals(uuid)) {
                result.add(punishment);
            }
        }
        return result;
    }
    
    @Override
    public synchronized List<Punishment> loadActivePunishments() {
        List<Punishment> result = new ArrayList<>();
        for (Punishment punishment : punishmentMap.values()) {
            // Activity is whatever isActive reports on each stored object at the moment of the
            // call.
            if (punishment.isActive()) {
                result.add(punishment);
            }
        }
        return result;
    }
    
    @Override
    public synchronized void saveLogEntry(LogEntry entry) {
        logEntries.add(entry);
        // Keep only the newest 10000 entries, copied so the old backing list can be released
        if (logEntries.size() > 10000) {
            logEntries = new ArrayList<>(logEntries.subList(logEntries.size() - 10000, logEntries.size()));
        }
        saveLogEntriesToFile();
    }
    
    @Override
    public synchronized List<LogEntry> loadLogEntries(long startTime, long endTime) {
        List<LogEntry> result = new ArrayList<>();
        for (LogEntry entry : logEntries) {
            // Both bounds are inclusive: an entry stamped exactly startTime or endTime is
            // returned.
            if (entry.getTimestamp() >= startTime && entry.getTimestamp() <= endTime) {
                result.add(entry);
            }
        }
        return result;
    }
    
    @Override
    public synchronized List<LogEntry> loadPlayerLogs(UUID uuid, int limit) {
        List<LogEntry> result = new ArrayList<>();
        for (LogEntry entry : logEntries) {
            // Entries without a player UUID are skipped rather than compared.
            if (entry.getPlayerUuid() != null && entry.getPlayerUuid().equals(uuid)) {
                result.add(entry);
            }
        }
        // Newest first: b is compared before a, so larger timestamps come earlier.
        result.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        // limit must not be negative, or subList throws; example: limit 5 with 3 matches returns
        // all 3, and limit 0 returns an empty list.
        return result.subList(0, Math.min(limit, result.size()));
    }
    
    @Override
    public synchronized void saveBlockLog(BlockLogEntry entry) {
        blockLogEntries.add(entry);
        // Keep only the newest 50000 entries, copied so the old backing list can be released
        if (blockLogEntries.size() > 50000) {
            blockLogEntries = new ArrayList<>(blockLogEntries.subList(blockLogEntries.size() - 50000, blockLogEntries.size()));
        }
        saveBlockLogsToFile();
    }
    
    @Override
    public synchronized List<BlockLogEntry> lookupBlockLogs(Location location, int radius, long startTime) {
        List<BlockLogEntry> result = new ArrayList<>();
        // World is matched by name, so the location must have a world set.
        String world = location.getWorld().getName();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        for (BlockLogEntry entry : blockLogEntries) {
            // The search area is a cube, not a sphere, with every bound inclusive: radius 2 around
            // x = 10 accepts x from 8 to 12, so each axis spans 2 * radius + 1 blocks; only
            // entries at or after startTime are kept.
            if (entry.getWorld().equals(world) &&
                entry.getX() >= x - radius && entry.getX() <= x + radius &&
                entry.getY() >= y - radius && entry.getY() <= y + radius &&
                entry.getZ() >= z - radius && entry.getZ() <= z + radius &&
                entry.getTimestamp() >= startTime) {
                result.add(entry);
            }
        }
        return result;
    }
    
    @Override
    public synchronized List<BlockLogEntry> lookupPlayerBlockLogs(UUID playerId, long startTime) {
        List<BlockLogEntry> result = new ArrayList<>();
        for (BlockLogEntry entry : blockLogEntries) {
            if (entry.getPlayerUuid().equals(playerId) && entry.getTimestamp() >= startTime) {
                result.add(entry);
            }
        }
        // Sorted newest first like loadPlayerLogs, but with no limit, so every matching entry is
        // returned.
        result.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return result;
    }
}
