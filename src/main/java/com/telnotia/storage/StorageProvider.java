/*
 * Describes the persistence operations the plugin calls for player IP records, IP bans, alt
 * detections, playtime, punishments, action logs and block logs, so that a backend such as
 * LocalJsonStorage can stand behind them.
 */
package com.telnotia.storage;

import com.telnotia.coreprotect.BlockLogEntry;
import com.telnotia.model.AltDetection;
import com.telnotia.model.IPBan;
import com.telnotia.model.LogEntry;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.PlaytimeData;
import com.telnotia.model.Punishment;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public interface StorageProvider {
    /**
     * In LocalJsonStorage this sets up the data folder and loads every file, so it has to run
     * before any other method.
     */
    void initialize() throws Exception;
    
    void close();
    
    void savePlayerIPData(PlayerIPData data);
    
    PlayerIPData loadPlayerIPData(UUID uuid);
    
    List<PlayerIPData> loadAllPlayerIPData();
    
    void deletePlayerIPData(UUID uuid);
    
    void saveIPBan(IPBan ban);
    
    void removeIPBan(String ip);
    
    IPBan loadIPBan(String ip);
    
    List<IPBan> loadAllIPBans();
    
    void saveAltDetection(AltDetection detection);
    
    List<AltDetection> loadAltDetections(UUID uuid);
    
    List<AltDetection> loadAllAltDetections();
    
    void savePlaytimeData(PlaytimeData data);
    
    PlaytimeData loadPlaytimeData(UUID uuid);
    
    List<PlaytimeData> loadAllPlaytimeData();
    
    void deletePlaytimeData(UUID uuid);
    
    void savePunishment(Punishment punishment);
    
    /**
     * LocalJsonStorage treats this as a save that overwrites the record with the same id.
     */
    void updatePunishment(Punishment punishment);
    
    Punishment loadPunishment(String punishmentId);
    
    List<Punishment> loadPlayerPunishments(UUID uuid);
    
    List<Punishment> loadActivePunishments();
    
    void saveLogEntry(LogEntry entry);
    
    List<LogEntry> loadLogEntries(long startTime, long endTime);
    
    /**
     * In LocalJsonStorage the result is newest first and holds at most limit entries.
     */
    List<LogEntry> loadPlayerLogs(UUID uuid, int limit);
    
    void saveBlockLog(BlockLogEntry entry);
    
    /**
     * In LocalJsonStorage the radius bounds a cube on all three axes around the block position,
     * and only entries at or after startTime are returned.
     */
    List<BlockLogEntry> lookupBlockLogs(Location location, int radius, long startTime);
    
    List<BlockLogEntry> lookupPlayerBlockLogs(UUID playerId, long startTime);
}
