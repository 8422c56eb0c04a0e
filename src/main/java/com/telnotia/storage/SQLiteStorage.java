/*
 * Stores the plugin's player, ban, punishment, playtime and activity records in one SQLite
 * database file, through a single JDBC connection that every method shares. initialize must run
 * before anything else: it opens the connection to the configured file inside the plugin data
 * folder and creates any of the seven tables that are missing. close releases the connection. Each
 * data method prepares its own statement on that connection and binds model fields to columns in a
 * fixed order. For reads, each row goes to a private extract helper that rebuilds the model
 * object. Every public method except initialize catches SQLException, logs a warning and returns
 * null, an empty list or a partly filled list instead of throwing.
 */
package com.telnotia.storage;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.coreprotect.BlockAction;
import com.telnotia.coreprotect.BlockLogEntry;
import com.telnotia.model.AltDetection;
import com.telnotia.model.IPBan;
import com.telnotia.model.LogEntry;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.PlaytimeData;
import com.telnotia.model.Punishment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Serves as the SQLite-backed StorageProvider. It keeps no caches: every call goes straight to the
 * database, so a read sees the most recent successful write.
 */
public class SQLiteStorage implements StorageProvider {
    
    /**
     * Supplies the data folder, the configured database file name and the logger that every
     * failure path writes its warning to.
     */
    private final TelnoTiaMgr plugin;
    /**
     * Stays null until initialize assigns it. Data methods use it without checking, so initialize
     * must complete first.
     */
    private Connection connection;
    
    public SQLiteStorage(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void initialize() throws Exception {
        // The file name comes from configuration and is resolved inside the plugin data folder. A
        // configured name of data.db becomes the data folder path plus data.db.
        File dbFile = new File(plugin.getDataFolder(), plugin.getConfigManager().getSQLiteFileName());
        // The absolute path keeps the JDBC URL independent of the server's working directory.
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        
        // DriverManager picks the driver from the jdbc:sqlite: prefix. SQLite creates the file if
        // it does not exist yet, so a first start gets an empty database here.
        connection = DriverManager.getConnection(url);
        // Tables are created before any success is logged, so a DDL failure propagates out of
        // initialize instead of leaving a half-ready store.
        createTables();
        
        plugin.getLogger().info("SQLite storage initialized successfully.");
    }
    
    @Override
    public void close() {
        try {
            // This guard lets close run after an initialize that failed before assignment, and
            // lets it run more than once.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            // A failed close is only logged, so shutdown continues.
            plugin.getLogger().warning("Error closing SQLite connection: " + e.getMessage());
        }
    }
    
    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables and their rows untouched, and it does not
     * alter an older table whose columns differ. Column order matters: the player IP, IP ban,
     * playtime and punishment inserts bind values by position without a column list. Booleans are
     * stored as INTEGER 0 or 1, and times as BIGINT.
     */
    private void createTables() throws SQLException {
        // One Statement runs all seven DDL commands and is closed by try-with-resources even if
        // one of them throws.
        try (Statement stmt = connection.createStatement()) {
            // Player IP data table
            stmt.execute("CREATE TABLE IF NOT EXISTS player_ip_data (" +
                "uuid TEXT PRIMARY KEY," +
                "username TEXT," +
                "current_ip TEXT," +
                "ip_history TEXT," +
                "first_join BIGINT," +
                "last_join BIGINT)");
            
            // IP bans table
            stmt.execute("CREATE TABLE IF NOT EXISTS ip_bans (" +
                "ip TEXT PRIMARY KEY," +
                "reason TEXT," +
                "banned_by TEXT," +
                "banned_at BIGINT," +
                "expires_at BIGINT," +
                "permanent INTEGER)");
            
            // Alt detections table
            stmt.execute("CREATE TABLE IF NOT EXISTS alt_detections (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "player_uuid TEXT," +
                "alt_uuid TEXT," +
                "shared_ip TEXT," +
                "detected_at BIGINT," +
                "confidence REAL)");
            
            // Playtime data table
            stmt.execute("CREATE TABLE IF NOT EXISTS playtime_data (" +
                "uuid TEXT PRIMARY KEY," +
                "username TEXT," +
                "total_playtime BIGINT," +
                "session_start BIGINT," +
                "last_activity BIGINT," +
                "is_online INTEGER)");
            
            // Punishments table
            stmt.execute("CREATE TABLE IF NOT EXISTS punishments (" +
                "id TEXT PRIMARY KEY," +
                "target_uuid TEXT," +
                "target_name TEXT," +
                "type TEXT," +
                "reason TEXT," +
                "issuer_uuid TEXT," +
                "issuer_name TEXT," +
                "issued_at BIGINT," +
                "expires_at BIGINT," +
                "is_active INTEGER," +
                "removed_by TEXT," +
                "removed_at BIGINT)");
            
            // Log entries table
            stmt.execute("CREATE TABLE IF NOT EXISTS log_entries (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp BIGINT," +
                "player_uuid TEXT," +
                "player_name TEXT," +
                "action TEXT," +
                "details TEXT," +
                "world TEXT," +
                "x REAL," +
                "y REAL," +
                "z REAL)");
            
            // Block logs table (CoreProtect)
            stmt.execute("CREATE TABLE IF NOT EXISTS block_logs (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp BIGINT," +
                "player_uuid TEXT," +
                "player_name TEXT," +
                "action TEXT," +
                "world TEXT," +
                "x INTEGER," +
                "y INTEGER," +
                "z INTEGER," +
                "block_type TEXT," +
                "block_data TEXT)");
        }
    }
    
    @Override
    public void savePlayerIPData(PlayerIPData data) {
        // INSERT OR REPLACE on the uuid primary key rewrites the whole row for a returning player.
        // The six placeholders must follow the column order declared in createTables.
        String sql = "INSERT OR REPLACE INTO player_ip_data VALUES (?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, data.getUuid().toString());
            pstmt.setString(2, data.getUsername());
            pstmt.setString(3, data.getCurrentIP());
            pstmt.setString(4, String.join(",", data.getIpHistory()));
            pstmt.setLong(5, data.getFirstJoin());
            pstmt.setLong(6, data.getLastJoin());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // On failure the previous row, if any, stays as it was, and the caller is not told.
            plugin.getLogger().warning("Failed to save player IP data: " + e.getMessage());
        }
    }
    
    @Override
    public PlayerIPData loadPlayerIPData(UUID uuid) {
        // Because uuid is the primary key, at most one row matches.
        String sql = "SELECT * FROM player_ip_data WHERE uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                // Returns from inside the try, so the statement is closed before the object
                // reaches the caller.
                return extractPlayerIPData(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player IP data: " + e.getMessage());
        }
        
        // Reached both when no row exists and when the query failed, so a null result does not
        // tell the two apart.
        return null;
    }
    
    @Override
    public List<PlayerIPData> loadAllPlayerIPData() {
        // The list is created before querying. Rows already added before an exception are still
        // returned.
        List<PlayerIPData> data = new ArrayList<>();
        String sql = "SELECT * FROM player_ip_data";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Each row is rebuilt through the same helper as the single-player load, so both
                // paths produce identical objects.
                data.add(extractPlayerIPData(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all player IP data: " + e.getMessage());
        }
        
        return data;
    }
    
    @Override
    public void deletePlayerIPData(UUID uuid) {
        // Deleting a uuid that has no row affects zero rows and raises no error.
        String sql = "DELETE FROM player_ip_data WHERE uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to delete player IP data: " + e.getMessage());
        }
    }
    
    /**
     * Reverses savePlayerIPData, reading columns by name, so the column order does not matter
     * here.
     */
    private PlayerIPData extractPlayerIPData(ResultSet rs) throws SQLException {
        UUID uuid = UUID.fromString(rs.getString("uuid"));
        String username = rs.getString("username");
        String currentIP = rs.getString("current_ip");
        // Splitting undoes the join. An empty stored string splits into a single empty element,
        // which the loop below skips, so an empty history comes back empty.
        String[] ipHistory = rs.getString("ip_history").split(",");
        long firstJoin = rs.getLong("first_join");
        long lastJoin = rs.getLong("last_join");
        
        PlayerIPData data = new PlayerIPData(uuid, username);
        // The current IP is restored separately from the history, because the history column does
        // not record which address is current.
        data.setCurrentIP(currentIP);
        for (String ip : ipHistory) {
            if (!ip.isEmpty()) {
                data.addIP(ip);
            }
        }
        data.setFirstJoin(firstJoin);
        data.setLastJoin(lastJoin);
        
        return data;
    }
    
    @Override
    public void saveIPBan(IPBan ban) {
        // The ip primary key means banning an address that is already banned overwrites its
        // reason, issuer and times rather than adding a second row.
        String sql = "INSERT OR REPLACE INTO ip_bans VALUES (?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, ban.getIp());
            pstmt.setString(2, ban.getReason());
            pstmt.setString(3, ban.getBannedBy());
            pstmt.setLong(4, ban.getBannedAt());
            // The expiry is stored even for permanent bans, and the separate permanent column
            // decides how the ban is read back.
            pstmt.setLong(5, ban.getExpiresAt());
            // Stored as 1 or 0 to match the INTEGER column that extractIPBan compares against 1.
            pstmt.setInt(6, ban.isPermanent() ? 1 : 0);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save IP ban: " + e.getMessage());
        }
    }
    
    @Override
    public void removeIPBan(String ip) {
        // Matches the address string exactly, so it must be written the same way it was when
        // saved.
        String sql = "DELETE FROM ip_bans WHERE ip = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, ip);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to remove IP ban: " + e.getMessage());
        }
    }
    
    @Override
    public IPBan loadIPBan(String ip) {
        // Returns the stored row whether or not its expiry has passed, because the query applies
        // no time filter.
        String sql = "SELECT * FROM ip_bans WHERE ip = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, ip);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return extractIPBan(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load IP ban: " + e.getMessage());
        }
        
        return null;
    }
    
    @Override
    public List<IPBan> loadAllIPBans() {
        List<IPBan> bans = new ArrayList<>();
        String sql = "SELECT * FROM ip_bans";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                bans.add(extractIPBan(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all IP bans: " + e.getMessage());
        }
        
        return bans;
    }
    
    private IPBan extractIPBan(ResultSet rs) throws SQLException {
        String ip = rs.getString("ip");
        String reason = rs.getString("reason");
        String bannedBy = rs.getString("banned_by");
        long bannedAt = rs.getLong("banned_at");
        long expiresAt = rs.getLong("expires_at");
        // Any stored value other than 1 reads back as not permanent.
        boolean permanent = rs.getInt("permanent") == 1;
        
        return new IPBan(ip, reason, bannedBy, bannedAt, expiresAt, permanent);
    }
    
    @Override
    public void saveAltDetection(AltDetection detection) {
        // A plain INSERT with an explicit column list lets AUTOINCREMENT assign the id. Recording
        // the same player, alt and IP again adds another row instead of replacing the first.
        String sql = "INSERT INTO alt_detections (player_uuid, alt_uuid, shared_ip, detected_at, confidence) VALUES (?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, detection.getPlayerUuid().toString());
            pstmt.setString(2, detection.getAltUuid().toString());
            pstmt.setString(3, detection.getSharedIP());
            pstmt.setLong(4, detection.getDetectedAt());
            pstmt.setDouble(5, detection.getConfidence());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save alt detection: " + e.getMessage());
        }
    }
    
    @Override
    public List<AltDetection> loadAltDetections(UUID uuid) {
        List<AltDetection> detections = new ArrayList<>();
        // Filters only on player_uuid, so a detection is found when querying by the player it was
        // recorded for, not by the alt's UUID.
        String sql = "SELECT * FROM alt_detections WHERE player_uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                detections.add(extractAltDetection(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load alt detections: " + e.getMessage());
        }
        
        return detections;
    }
    
    @Override
    public List<AltDetection> loadAllAltDetections() {
        List<AltDetection> detections = new ArrayList<>();
        String sql = "SELECT * FROM alt_detections";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                detections.add(extractAltDetection(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all alt detections: " + e.getMessage());
        }
        
        return detections;
    }
    
    private AltDetection extractAltDetection(ResultSet rs) throws SQLException {
        // A stored value that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException, which is not a SQLException and so passes the catch blocks in
        // the calling methods.
        UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));
        UUID altUuid = UUID.fromString(rs.getString("alt_uuid"));
        String sharedIP = rs.getString("shared_ip");
        long detectedAt = rs.getLong("detected_at");
        // The autoincrement id column is not read, so loaded detections carry no row identity.
        double confidence = rs.getDouble("confidence");
        
        return new AltDetection(playerUuid, altUuid, sharedIP, detectedAt, confidence);
    }
    
    @Override
    public void savePlaytimeData(PlaytimeData data) {
        // Keyed by uuid like the IP data, so each save replaces the player's single playtime row
        // in full.
        String sql = "INSERT OR REPLACE INTO playtime_data VALUES (?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, data.getUuid().toString());
            pstmt.setString(2, data.getUsername());
            pstmt.setLong(3, data.getTotalPlaytime());
            pstmt.setLong(4, data.getSessionStart());
            pstmt.setLong(5, data.getLastActivity());
            // The online flag is stored as 1 or 0, and extractPlaytimeData reads back only 1 as
            // online.
            pstmt.setInt(6, data.isOnline() ? 1 : 0);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save playtime data: " + e.getMessage());
        }
    }
    
    @Override
    public PlaytimeData loadPlaytimeData(UUID uuid) {
        String sql = "SELECT * FROM playtime_data WHERE uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return extractPlaytimeData(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load playtime data: " + e.getMessage());
        }
        
        return null;
    }
    
    @Override
    public List<PlaytimeData> loadAllPlaytimeData() {
        List<PlaytimeData> data = new ArrayList<>();
        String sql = "SELECT * FROM playtime_data";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                data.add(extractPlaytimeData(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all playtime data: " + e.getMessage());
        }
        
        return data;
    }
    
    @Override
    public void deletePlaytimeData(UUID uuid) {
        String sql = "DELETE FROM playtime_data WHERE uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to delete playtime data: " + e.getMessage());
        }
    }
    
    /**
     * The object is built from uuid and username, then every stored field is applied through
     * setters, so none of the constructor's defaults survive a load.
     */
    private PlaytimeData extractPlaytimeData(ResultSet rs) throws SQLException {
        UUID uuid = UUID.fromString(rs.getString("uuid"));
        String username = rs.getString("username");
        long totalPlaytime = rs.getLong("total_playtime");
        long sessionStart = rs.getLong("session_start");
        long lastActivity = rs.getLong("last_activity");
        boolean isOnline = rs.getInt("is_online") == 1;
        
        PlaytimeData data = new PlaytimeData(uuid, username);
        data.setTotalPlaytime(totalPlaytime);
        data.setSessionStart(sessionStart);
        data.setLastActivity(lastActivity);
        data.setOnline(isOnline);
        
        return data;
    }
    
    @Override
    public void savePunishment(Punishment punishment) {
        // The twelve placeholders map one-to-one onto the twelve punishment columns in their
        // declared order.
        String sql = "INSERT OR REPLACE INTO punishments VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, punishment.getId());
            pstmt.setString(2, punishment.getTargetUuid().toString());
            pstmt.setString(3, punishment.getTargetName());
            // The type is stored by enum constant name. Renaming or removing a constant makes
            // older rows fail in extractPunishment's valueOf.
            pstmt.setString(4, punishment.getType().name());
            pstmt.setString(5, punishment.getReason());
            // A missing issuer UUID is stored as SQL NULL rather than a text value, so
            // extractPunishment can restore it as null.
            pstmt.setString(6, punishment.getIssuerUuid() != null ? punishment.getIssuerUuid().toString() : null);
            pstmt.setString(7, punishment.getIssuerName());
            pstmt.setLong(8, punishment.getIssuedAt());
            pstmt.setLong(9, punishment.getExpiresAt());
            pstmt.setInt(10, punishment.isActive() ? 1 : 0);
            pstmt.setString(11, punishment.getRemovedBy());
            // removed_at is always written as a number, so a punishment that was never removed
            // stores whatever value getRemovedAt returns, not NULL.
            pstmt.setLong(12, punishment.getRemovedAt());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save punishment: " + e.getMessage());
        }
    }
    
    @Override
    public void updatePunishment(Punishment punishment) {
        // Because the id is the primary key, rewriting the row is enough to update it. A
        // punishment whose id is not yet stored is inserted instead.
        savePunishment(punishment); // INSERT OR REPLACE works for both
    }
    
    @Override
    public Punishment loadPunishment(String punishmentId) {
        String sql = "SELECT * FROM punishments WHERE id = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, punishmentId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return extractPunishment(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load punishment: " + e.getMessage());
        }
        
        return null;
    }
    
    @Override
    public List<Punishment> loadPlayerPunishments(UUID uuid) {
        List<Punishment> punishments = new ArrayList<>();
        // Returns active and removed punishments together. The query has no ORDER BY, so the order
        // is whatever SQLite returns.
        String sql = "SELECT * FROM punishments WHERE target_uuid = ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                punishments.add(extractPunishment(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player punishments: " + e.getMessage());
        }
        
        return punishments;
    }
    
    @Override
    public List<Punishment> loadActivePunishments() {
        List<Punishment> punishments = new ArrayList<>();
        // Selection relies only on the stored is_active flag. A punishment whose expires_at has
        // passed is still returned until it is saved with the flag cleared.
        String sql = "SELECT * FROM punishments WHERE is_active = 1";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                punishments.add(extractPunishment(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load active punishments: " + e.getMessage());
        }
        
        return punishments;
    }
    
    private Punishment extractPunishment(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        UUID targetUuid = UUID.fromString(rs.getString("target_uuid"));
        String targetName = rs.getString("target_name");
        // valueOf throws IllegalArgumentException for a name with no matching constant.
        Punishment.PunishmentType type = Punishment.PunishmentType.valueOf(rs.getString("type"));
        String reason = rs.getString("reason");
        String issuerUuidStr = rs.getString("issuer_uuid");
        // Turns the SQL NULL written by savePunishment back into a null issuer.
        UUID issuerUuid = issuerUuidStr != null ? UUID.fromString(issuerUuidStr) : null;
        String issuerName = rs.getString("issuer_name");
        long issuedAt = rs.getLong("issued_at");
        long expiresAt = rs.getLong("expires_at");
        boolean isActive = rs.getInt("is_active") == 1;
        String removedBy = rs.getString("removed_by");
        // JDBC getLong returns 0 for a SQL NULL, so a NULL removal time reads back as 0.
        long removedAt = rs.getLong("removed_at");
        
        // The constructor takes the nine fields fixed at issue time. The active flag and removal
        // details are applied afterwards, overwriting whatever the constructor sets.
        Punishment punishment = new Punishment(id, targetUuid, targetName, type, reason, issuerUuid, issuerName, issuedAt, expiresAt);
        punishment.setActive(isActive);
        punishment.setRemovedBy(removedBy);
        punishment.setRemovedAt(removedAt);
        
        return punishment;
    }
    
    @Override
    public void saveLogEntry(LogEntry entry) {
        // Log entries are append-only. Every call adds a row with a fresh autoincrement id.
        String sql = "INSERT INTO log_entries (timestamp, player_uuid, player_name, action, details, world, x, y, z) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, entry.getTimestamp());
            // A log entry may have no player UUID, and it is then stored as SQL NULL.
            pstmt.setString(2, entry.getPlayerUuid() != null ? entry.getPlayerUuid().toString() : null);
            pstmt.setString(3, entry.getPlayerName());
            pstmt.setString(4, entry.getAction());
            pstmt.setString(5, entry.getDetails());
            pstmt.setString(6, entry.getWorld());
            pstmt.setDouble(7, entry.getX());
            pstmt.setDouble(8, entry.getY());
            pstmt.setDouble(9, entry.getZ());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save log entry: " + e.getMessage());
        }
    }
    
    @Override
    public List<LogEntry> loadLogEntries(long startTime, long endTime) {
        List<LogEntry> entries = new ArrayList<>();
        // Both bounds are inclusive. With a start of 1000 and an end of 2000, entries stamped
        // exactly 1000 or 2000 are included. With a start later than the end, nothing matches.
        String sql = "SELECT * FROM log_entries WHERE timestamp >= ? AND timestamp <= ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, startTime);
            pstmt.setLong(2, endTime);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                entries.add(extractLogEntry(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load log entries: " + e.getMessage());
        }
        
        return entries;
    }
    
    @Override
    public List<LogEntry> loadPlayerLogs(UUID uuid, int limit) {
        List<LogEntry> entries = new ArrayList<>();
        // Results come newest first, capped at limit rows. A limit of 0 returns nothing, and in
        // SQLite a negative LIMIT means no cap.
        String sql = "SELECT * FROM log_entries WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.setInt(2, limit);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                entries.add(extractLogEntry(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player logs: " + e.getMessage());
        }
        
        return entries;
    }
    
    private LogEntry extractLogEntry(ResultSet rs) throws SQLException {
        long timestamp = rs.getLong("timestamp");
        String playerUuidStr = rs.getString("player_uuid");
        // Mirrors saveLogEntry: a NULL UUID becomes null instead of being parsed.
        UUID playerUuid = playerUuidStr != null ? UUID.fromString(playerUuidStr) : null;
        String playerName = rs.getString("player_name");
        String action = rs.getString("action");
        String details = rs.getString("details");
        String world = rs.getString("world");
        // Coordinates are read back as doubles, so fractional positions saved by saveLogEntry keep
        // their precision.
        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        
        return new LogEntry(timestamp, playerUuid, playerName, action, details, world, x, y, z);
    }
    
    @Override
    public void saveBlockLog(BlockLogEntry entry) {
        // Block logs are append-only with integer block coordinates. Repeated actions on one block
        // each add a row.
        String sql = "INSERT INTO block_logs (timestamp, player_uuid, player_name, action, world, x, y, z, block_type, block_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, entry.getTimestamp());
            // Unlike log entries, block logs require a non-null player UUID, because toString is
            // called on it directly.
            pstmt.setString(2, entry.getPlayerUuid().toString());
            pstmt.setString(3, entry.getPlayerName());
            // The action is stored by enum name, and extractBlockLogEntry parses it back with
            // valueOf.
            pstmt.setString(4, entry.getAction().name());
            pstmt.setString(5, entry.getWorld());
            pstmt.setInt(6, entry.getX());
            pstmt.setInt(7, entry.getY());
            pstmt.setInt(8, entry.getZ());
            pstmt.setString(9, entry.getBlockType());
            pstmt.setString(10, entry.getBlockData());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save block log: " + e.getMessage());
        }
    }
    
    @Override
    public List<BlockLogEntry> lookupBlockLogs(org.bukkit.Location location, int radius, long startTime) {
        List<BlockLogEntry> entries = new ArrayList<>();
        // Selects a cube around the location, and each BETWEEN is inclusive. For a block at (100,
        // 64, -20) with radius 5, x runs 95 to 105, y 59 to 69 and z -25 to -15: eleven blocks per
        // side. Radius 0 matches only that block, and a negative radius makes each lower bound
        // exceed the upper, so nothing matches.
        String sql = "SELECT * FROM block_logs WHERE world = ? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ? AND timestamp >= ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // The world is matched by name, the same string that saveBlockLog stores.
            pstmt.setString(1, location.getWorld().getName());
            // getBlockX and its siblings floor the location's coordinates, so a position of 100.7
            // counts as block 100.
            pstmt.setInt(2, location.getBlockX() - radius);
            pstmt.setInt(3, location.getBlockX() + radius);
            pstmt.setInt(4, location.getBlockY() - radius);
            pstmt.setInt(5, location.getBlockY() + radius);
            pstmt.setInt(6, location.getBlockZ() - radius);
            pstmt.setInt(7, location.getBlockZ() + radius);
            pstmt.setLong(8, startTime);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                entries.add(extractBlockLogEntry(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to lookup block logs: " + e.getMessage());
        }
        
        return entries;
    }
    
    @Override
    public List<BlockLogEntry> lookupPlayerBlockLogs(UUID playerId, long startTime) {
        List<BlockLogEntry> entries = new ArrayList<>();
        // Returns every matching action by the player since startTime, newest first, with no row
        // cap.
        String sql = "SELECT * FROM block_logs WHERE player_uuid = ? AND timestamp >= ? ORDER BY timestamp DESC";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerId.toString());
            pstmt.setLong(2, startTime);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                entries.add(extractBlockLogEntry(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to lookup player block logs: " + e.getMessage());
        }
        
        return entries;
    }
    
    private BlockLogEntry extractBlockLogEntry(ResultSet rs) throws SQLException {
        long timestamp = rs.getLong("timestamp");
        UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));
        String playerName = rs.getString("player_name");
        // The stored name is parsed into BlockAction, which throws for an unknown name. It is then
        // passed back as a string, because the constructor below takes the action by name.
        BlockAction action = BlockAction.valueOf(rs.getString("action"));
        String world = rs.getString("world");
        int x = rs.getInt("x");
        int y = rs.getInt("y");
        int z = rs.getInt("z");
        String blockType = rs.getString("block_type");
        String blockData = rs.getString("block_data");
        
        // The row id is not passed on, so the entry is rebuilt from its stored data fields alone.
        return new BlockLogEntry(timestamp, playerUuid, playerName, action.name(), world, x, y, z, blockType, blockData);
    }
}
