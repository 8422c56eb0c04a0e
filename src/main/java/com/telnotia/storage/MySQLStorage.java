/*
 * Persists the plugin's moderation and tracking records in a MySQL database through a HikariCP
 * connection pool: player IP history, IP bans, alt-account links, playtime, punishments, general
 * action logs and block change logs. initialize must run first; it builds the shared pool and
 * creates every table, and all later calls borrow a connection from that pool for one statement
 * and return it when the try block ends. Each record type has a save method that binds model
 * getters to statement parameters and a private extract method that rebuilds the model from one
 * result row. Every public method catches SQLException, logs a warning and returns null, an empty
 * list or the rows read so far instead of throwing.
 */
package com.telnotia.storage;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.coreprotect.BlockLogEntry;
import com.telnotia.model.AltDetection;
import com.telnotia.model.IPBan;
import com.telnotia.model.LogEntry;
import com.telnotia.model.PlayerIPData;
import com.telnotia.model.PlaytimeData;
import com.telnotia.model.Punishment;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Storage backend for StorageProvider that maps each model type to one table, with one SQL
 * statement per method call.
 */
public class MySQLStorage implements StorageProvider {
    
    /**
     * Source of the connection settings, the logger used for every warning and the startup
     * message.
     */
    private final TelnoTiaMgr plugin;
    /**
     * The shared pool behind every query; it stays null until initialize runs, so no other method
     * may be called before then.
     */
    private HikariDataSource dataSource;
    
    /**
     * Only keeps the plugin reference; no connection is opened until initialize.
     */
    public MySQLStorage(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Builds the pool from the config values, then creates the tables; a failure in either step is
     * thrown to the caller, unlike the data methods, which swallow their errors.
     */
    @Override
    public void initialize() throws Exception {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://" + 
            plugin.getConfigManager().getMySQLHost() + ":" +
            plugin.getConfigManager().getMySQLPort() + "/" +
            plugin.getConfigManager().getMySQLDatabase());
        config.setUsername(plugin.getConfigManager().getMySQLUser());
        config.setPassword(plugin.getConfigManager().getMySQLPassword());
        // The pool never holds more connections than this configured size, so at most that many
        // statements can run at once and further callers wait for a free connection.
        config.setMaximumPoolSize(plugin.getConfigManager().getMySQLPoolSize());
        config.addDataSourceProperty("useSSL", plugin.getConfigManager().getMySQLUseSSL());
        // These three properties switch on the driver's prepared statement cache, holding up to
        // 250 statements of at most 2048 characters of SQL each, so the fixed SQL strings below
        // are not re-parsed on every call.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        
        // Creating the data source starts the pool; it must exist before createTables, which
        // borrows its first connection from it.
        dataSource = new HikariDataSource(config);
        createTables();
        plugin.getLogger().info("MySQL storage initialized successfully.");
    }
    
    /**
     * Shuts the pool down once; the null and isClosed checks make a call before initialize, or a
     * second call, do nothing.
     */
    @Override
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
    
    /**
     * Every data method gets its connection here, and closing that connection in
     * try-with-resources hands it back to the pool rather than dropping the link to the server.
     */
    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
    
    /**
     * Creates all seven tables with IF NOT EXISTS, so on later starts existing tables are left
     * exactly as they are and a changed column list here does not alter them. UUIDs are stored as
     * their 36-character text form, names as up to 16 characters and IPs in 45 characters, enough
     * for the longest textual IPv6 form. The insert statements that use no column list depend on
     * the column order written here.
     */
    private void createTables() throws SQLException {
        // One plain Statement runs all the DDL on a single connection; if one CREATE fails, the
        // rest are skipped and the SQLException propagates to initialize.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            
            // Player IP data table
            stmt.execute("CREATE TABLE IF NOT EXISTS player_ip_data (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "username VARCHAR(16)," +
                "current_ip VARCHAR(45)," +
                "ip_history TEXT," +
                "first_join BIGINT," +
                "last_join BIGINT)");
            
            // IP bans table
            stmt.execute("CREATE TABLE IF NOT EXISTS ip_bans (" +
                "ip VARCHAR(45) PRIMARY KEY," +
                "reason TEXT," +
                "banned_by VARCHAR(36)," +
                "banned_at BIGINT," +
                "expires_at BIGINT," +
                "permanent BOOLEAN)");
            
            // Alt detections table
            stmt.execute("CREATE TABLE IF NOT EXISTS alt_detections (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "player_uuid VARCHAR(36)," +
                "alt_uuid VARCHAR(36)," +
                "shared_ip VARCHAR(45)," +
                "detected_at BIGINT," +
                "confidence DOUBLE)");
            
            // Playtime data table
            stmt.execute("CREATE TABLE IF NOT EXISTS playtime_data (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "username VARCHAR(16)," +
                "total_playtime BIGINT," +
                "session_start BIGINT," +
                "last_activity BIGINT," +
                "is_online BOOLEAN)");
            
            // Punishments table
            stmt.execute("CREATE TABLE IF NOT EXISTS punishments (" +
                "id VARCHAR(36) PRIMARY KEY," +
                "target_uuid VARCHAR(36)," +
                "target_name VARCHAR(16)," +
                "type VARCHAR(20)," +
                "reason TEXT," +
                "issuer_uuid VARCHAR(36)," +
                "issuer_name VARCHAR(16)," +
                "issued_at BIGINT," +
                "expires_at BIGINT," +
                "is_active BOOLEAN," +
                "removed_by VARCHAR(16)," +
                "removed_at BIGINT)");
            
            // Logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS log_entries (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "timestamp BIGINT," +
                "player_uuid VARCHAR(36)," +
                "player_name VARCHAR(16)," +
                "action VARCHAR(50)," +
                "details TEXT," +
                "world VARCHAR(50)," +
                "x DOUBLE," +
                "y DOUBLE," +
                "z DOUBLE)");
            
            // CoreProtect block logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS block_logs (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "timestamp BIGINT," +
                "player_uuid VARCHAR(36)," +
                "player_name VARCHAR(16)," +
                "action VARCHAR(20)," +
                "world VARCHAR(50)," +
                "x INT," +
                "y INT," +
                "z INT," +
                "block_type VARCHAR(50)," +
                "block_data TEXT)");
        }
    }
    
    // PlayerIPData methods
    @Override
    public void savePlayerIPData(PlayerIPData data) {
        // Upsert keyed on uuid: a new player inserts a row, an existing one has every other column
        // overwritten. The VALUES list has no column names, so the six parameters must follow the
        // table's column order: uuid, username, current_ip, ip_history, first_join, last_join.
        String sql = "INSERT INTO player_ip_data VALUES (?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE username=VALUES(username), current_ip=VALUES(current_ip), " +
                    "ip_history=VALUES(ip_history), first_join=VALUES(first_join), last_join=VALUES(last_join)";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, data.getUuid().toString());
            pstmt.setString(2, data.getUsername());
            pstmt.setString(3, data.getCurrentIP());
            // The IP history is flattened into one comma-joined string, e.g. a history of [a, b]
            // is stored as "a,b" and an empty history as "". extractPlayerIPData splits it back on
            // the same comma.
            pstmt.setString(4, String.join(",", data.getIpHistory()));
            pstmt.setLong(5, data.getFirstJoin());
            pstmt.setLong(6, data.getLastJoin());
            // The outcome is only logged on failure; callers get no signal whether the write took
            // effect.
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // A failed save is logged and dropped, so the caller continues as though it had
            // succeeded.
            plugin.getLogger().warning("Failed to save player IP data: " + e.getMessage());
        }
    }
    
    /**
     * Looks up one player by the text form of the UUID; uuid is the primary key, so at most one
     * row can match.
     */
    @Override
    public PlayerIPData loadPlayerIPData(UUID uuid) {
        String sql = "SELECT * FROM player_ip_data WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            // The ResultSet is closed together with its statement when the try block ends.
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return extractPlayerIPData(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player IP data: " + e.getMessage());
        }
        // Null means either no row exists for this UUID or the query failed; callers cannot tell
        // the two apart.
        return null;
    }
    
    /**
     * Reads the whole table into memory in one query, with no paging, so the list grows with the
     * number of players ever saved.
     */
    @Override
    public List<PlayerIPData> loadAllPlayerIPData() {
        List<PlayerIPData> data = new ArrayList<>();
        String sql = "SELECT * FROM player_ip_data";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                data.add(extractPlayerIPData(rs));
            }
        } catch (SQLException e) {
            // Rows read before an error stay in the returned list, so a failure can yield a
            // partial result instead of an empty one.
            plugin.getLogger().warning("Failed to load all player IP data: " + e.getMessage());
        }
        return data;
    }
    
    /**
     * Removes the player's IP row; deleting a UUID with no row affects nothing and is not
     * reported.
     */
    @Override
    public void deletePlayerIPData(UUID uuid) {
        String sql = "DELETE FROM player_ip_data WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to delete player IP data: " + e.getMessage());
        }
    }
    
    /**
     * Rebuilds a PlayerIPData from the current row, the reverse of savePlayerIPData.
     */
    private PlayerIPData extractPlayerIPData(ResultSet rs) throws SQLException {
        UUID uuid = UUID.fromString(rs.getString("uuid"));
        String username = rs.getString("username");
        String currentIP = rs.getString("current_ip");
        // Splitting "a,b" gives [a, b]; splitting the empty string stored for an empty history
        // gives one empty element, which the loop below skips.
        String[] ipHistory = rs.getString("ip_history").split(",");
        long firstJoin = rs.getLong("first_join");
        long lastJoin = rs.getLong("last_join");
        
        // The model is created with only UUID and name, then the remaining fields are filled in
        // through setters and addIP.
        PlayerIPData data = new PlayerIPData(uuid, username);
        data.setCurrentIP(currentIP);
        for (String ip : ipHistory) {
            // Skipping empty pieces keeps an empty stored history from adding a blank IP entry.
            if (!ip.isEmpty()) {
                data.addIP(ip);
            }
        }
        data.setFirstJoin(firstJoin);
        data.setLastJoin(lastJoin);
        return data;
    }
    
    // IPBan methods
    @Override
    public void saveIPBan(IPBan ban) {
        // Upsert keyed on the IP itself, so banning an address that is already banned replaces its
        // reason, issuer, times and permanent flag with the new values instead of adding a second
        // row.
        String sql = "INSERT INTO ip_bans VALUES (?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE reason=VALUES(reason), banned_by=VALUES(banned_by), " +
                    "banned_at=VALUES(banned_at), expires_at=VALUES(expires_at), permanent=VALUES(permanent)";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, ban.getIp());
            pstmt.setString(2, ban.getReason());
            pstmt.setString(3, ban.getBannedBy());
            pstmt.setLong(4, ban.getBannedAt());
            // expires_at is always written as a number, so a permanent ban still stores whatever
            // expiry value the IPBan holds; the permanent column is what marks it.
            pstmt.setLong(5, ban.getExpiresAt());
            pstmt.setBoolean(6, ban.isPermanent());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save IP ban: " + e.getMessage());
        }
    }
    
    /**
     * Deletes the ban row for this exact IP string; the match is on text, so the same address
     * written in another form is not matched.
     */
    @Override
    public void removeIPBan(String ip) {
        String sql = "DELETE FROM ip_bans WHERE ip = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, ip);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to remove IP ban: " + e.getMessage());
        }
    }
    
    /**
     * Fetches the ban for one IP by primary key, returning null when none exists or when the query
     * fails.
     */
    @Override
    public IPBan loadIPBan(String ip) {
        String sql = "SELECT * FROM ip_bans WHERE ip = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Loads every stored ban, expired ones included, since the query has no time filter.
     */
    @Override
    public List<IPBan> loadAllIPBans() {
        List<IPBan> bans = new ArrayList<>();
        String sql = "SELECT * FROM ip_bans";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                bans.add(extractIPBan(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all IP bans: " + e.getMessage());
        }
        return bans;
    }
    
    /**
     * Maps one ip_bans row back to an IPBan through its constructor, in the same field order the
     * save method binds.
     */
    private IPBan extractIPBan(ResultSet rs) throws SQLException {
        String ip = rs.getString("ip");
        String reason = rs.getString("reason");
        String bannedBy = rs.getString("banned_by");
        long bannedAt = rs.getLong("banned_at");
        // getLong returns 0 for a SQL NULL, so a missing expiry comes back as 0 rather than null.
        long expiresAt = rs.getLong("expires_at");
        boolean permanent = rs.getBoolean("permanent");
        return new IPBan(ip, reason, bannedBy, bannedAt, expiresAt, permanent);
    }
    
    // AltDetection methods
    @Override
    public void saveAltDetection(AltDetection detection) {
        // Plain insert into the auto-increment table, so every call adds a new row; saving the
        // same player and alt pair twice stores two detections. The generated id is not read back.
        String sql = "INSERT INTO alt_detections (player_uuid, alt_uuid, shared_ip, detected_at, confidence) " +
                    "VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Returns only rows where the given UUID is in player_uuid; a row in which the UUID appears as
     * the alt is not matched.
     */
    @Override
    public List<AltDetection> loadAltDetections(UUID uuid) {
        List<AltDetection> detections = new ArrayList<>();
        String sql = "SELECT * FROM alt_detections WHERE player_uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Reads every detection in the table, in whatever order the database returns them.
     */
    @Override
    public List<AltDetection> loadAllAltDetections() {
        List<AltDetection> detections = new ArrayList<>();
        String sql = "SELECT * FROM alt_detections";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                detections.add(extractAltDetection(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all alt detections: " + e.getMessage());
        }
        return detections;
    }
    
    /**
     * Both UUID columns are parsed with UUID.fromString, which throws IllegalArgumentException,
     * not SQLException, if a stored value is not a valid UUID.
     */
    private AltDetection extractAltDetection(ResultSet rs) throws SQLException {
        UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));
        UUID altUuid = UUID.fromString(rs.getString("alt_uuid"));
        String sharedIP = rs.getString("shared_ip");
        long detectedAt = rs.getLong("detected_at");
        double confidence = rs.getDouble("confidence");
        return new AltDetection(playerUuid, altUuid, sharedIP, detectedAt, confidence);
    }
    
    // PlaytimeData methods
    @Override
    public void savePlaytimeData(PlaytimeData data) {
        // Upsert keyed on uuid; the six parameters follow the playtime_data column order, since
        // the insert names no columns.
        String sql = "INSERT INTO playtime_data VALUES (?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE username=VALUES(username), total_playtime=VALUES(total_playtime), " +
                    "session_start=VALUES(session_start), last_activity=VALUES(last_activity), is_online=VALUES(is_online)";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, data.getUuid().toString());
            pstmt.setString(2, data.getUsername());
            pstmt.setLong(3, data.getTotalPlaytime());
            pstmt.setLong(4, data.getSessionStart());
            pstmt.setLong(5, data.getLastActivity());
            // The online flag is persisted too, so a load after a restart returns whatever value
            // was last saved.
            pstmt.setBoolean(6, data.isOnline());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save playtime data: " + e.getMessage());
        }
    }
    
    /**
     * Loads one player's playtime row by UUID, or null when absent or on error.
     */
    @Override
    public PlaytimeData loadPlaytimeData(UUID uuid) {
        String sql = "SELECT * FROM playtime_data WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Loads every playtime row at once into memory with no filter or ordering.
     */
    @Override
    public List<PlaytimeData> loadAllPlaytimeData() {
        List<PlaytimeData> data = new ArrayList<>();
        String sql = "SELECT * FROM playtime_data";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                data.add(extractPlaytimeData(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load all playtime data: " + e.getMessage());
        }
        return data;
    }
    
    /**
     * Removes the playtime row for this UUID; a missing row is silently ignored.
     */
    @Override
    public void deletePlaytimeData(UUID uuid) {
        String sql = "DELETE FROM playtime_data WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to delete playtime data: " + e.getMessage());
        }
    }
    
    /**
     * Reverse of savePlaytimeData: reads the six columns and applies them through setters.
     */
    private PlaytimeData extractPlaytimeData(ResultSet rs) throws SQLException {
        UUID uuid = UUID.fromString(rs.getString("uuid"));
        String username = rs.getString("username");
        long totalPlaytime = rs.getLong("total_playtime");
        long sessionStart = rs.getLong("session_start");
        long lastActivity = rs.getLong("last_activity");
        boolean isOnline = rs.getBoolean("is_online");
        
        // Values are applied through setters after construction, so they overwrite whatever
        // defaults the two-argument constructor sets.
        PlaytimeData data = new PlaytimeData(uuid, username);
        data.setTotalPlaytime(totalPlaytime);
        data.setSessionStart(sessionStart);
        data.setLastActivity(lastActivity);
        data.setOnline(isOnline);
        return data;
    }
    
    // Punishment methods
    @Override
    public void savePunishment(Punishment punishment) {
        // Upsert keyed on the punishment id with twelve parameters in table column order. On an
        // existing id only target_name, type, reason, issuer_name, is_active, removed_by and
        // removed_at change; target_uuid, issuer_uuid, issued_at and expires_at keep their first
        // stored values.
        String sql = "INSERT INTO punishments VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE target_name=VALUES(target_name), type=VALUES(type), " +
                    "reason=VALUES(reason), issuer_name=VALUES(issuer_name), is_active=VALUES(is_active), " +
                    "removed_by=VALUES(removed_by), removed_at=VALUES(removed_at)";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, punishment.getId());
            pstmt.setString(2, punishment.getTargetUuid().toString());
            pstmt.setString(3, punishment.getTargetName());
            // The type is stored as the enum constant's name, which extractPunishment turns back
            // with valueOf, so renaming a constant stops older rows of that type from loading.
            pstmt.setString(4, punishment.getType().name());
            pstmt.setString(5, punishment.getReason());
            // A null issuer UUID is stored as SQL NULL and read back as null by extractPunishment.
            pstmt.setString(6, punishment.getIssuerUuid() != null ? punishment.getIssuerUuid().toString() : null);
            pstmt.setString(7, punishment.getIssuerName());
            pstmt.setLong(8, punishment.getIssuedAt());
            pstmt.setLong(9, punishment.getExpiresAt());
            pstmt.setBoolean(10, punishment.isActive());
            pstmt.setString(11, punishment.getRemovedBy());
            // removed_at is always written as a number, so a punishment that was never removed
            // stores whatever the model holds for it.
            pstmt.setLong(12, punishment.getRemovedAt());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save punishment: " + e.getMessage());
        }
    }
    
    /**
     * Delegates to the upsert in savePunishment, so an update can only change the columns listed
     * in its ON DUPLICATE KEY clause.
     */
    @Override
    public void updatePunishment(Punishment punishment) {
        savePunishment(punishment);
    }
    
    /**
     * Looks up a single punishment by its string id, returning null when none exists or on error.
     */
    @Override
    public Punishment loadPunishment(String punishmentId) {
        String sql = "SELECT * FROM punishments WHERE id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Returns every punishment ever issued against this UUID, active and removed alike, in no set
     * order.
     */
    @Override
    public List<Punishment> loadPlayerPunishments(UUID uuid) {
        List<Punishment> punishments = new ArrayList<>();
        String sql = "SELECT * FROM punishments WHERE target_uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
        // Filters only on the stored is_active flag, not on expires_at, so a punishment past its
        // expiry but still flagged active is returned.
        String sql = "SELECT * FROM punishments WHERE is_active = TRUE";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                punishments.add(extractPunishment(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load active punishments: " + e.getMessage());
        }
        return punishments;
    }
    
    /**
     * Rebuilds a Punishment from its row: the constructor takes the issue details and setters then
     * apply the removal state.
     */
    private Punishment extractPunishment(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        UUID targetUuid = UUID.fromString(rs.getString("target_uuid"));
        String targetName = rs.getString("target_name");
        // valueOf throws IllegalArgumentException, not SQLException, when the stored type names no
        // constant of PunishmentType, so such an error reaches the caller.
        Punishment.PunishmentType type = Punishment.PunishmentType.valueOf(rs.getString("type"));
        String reason = rs.getString("reason");
        String issuerUuidStr = rs.getString("issuer_uuid");
        // A NULL issuer_uuid is passed through as null rather than parsed.
        UUID issuerUuid = issuerUuidStr != null ? UUID.fromString(issuerUuidStr) : null;
        String issuerName = rs.getString("issuer_name");
        long issuedAt = rs.getLong("issued_at");
        long expiresAt = rs.getLong("expires_at");
        boolean isActive = rs.getBoolean("is_active");
        String removedBy = rs.getString("removed_by");
        long removedAt = rs.getLong("removed_at");
        
        Punishment punishment = new Punishment(id, targetUuid, targetName, type, reason, 
                                               issuerUuid, issuerName, issuedAt, expiresAt);
        // These setters run after construction, so the stored active and removal values take
        // precedence over whatever the constructor sets.
        punishment.setActive(isActive);
        punishment.setRemovedBy(removedBy);
        punishment.setRemovedAt(removedAt);
        return punishment;
    }
    
    // LogEntry methods
    @Override
    public void saveLogEntry(LogEntry entry) {
        // Appends a new row each call; the id is generated by the database and never read back.
        String sql = "INSERT INTO log_entries (timestamp, player_uuid, player_name, action, details, world, x, y, z) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, entry.getTimestamp());
            // A log entry may have no player: a null UUID is stored as SQL NULL and
            // extractLogEntry maps it back to null.
            pstmt.setString(2, entry.getPlayerUuid() != null ? entry.getPlayerUuid().toString() : null);
            pstmt.setString(3, entry.getPlayerName());
            pstmt.setString(4, entry.getAction());
            pstmt.setString(5, entry.getDetails());
            pstmt.setString(6, entry.getWorld());
            // Coordinates are stored as doubles, keeping positions within a block, unlike
            // block_logs, which stores whole block numbers.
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
        // Both bounds are inclusive: with start 1000 and end 2000, entries stamped exactly 1000 or
        // 2000 are returned. Order is not specified.
        String sql = "SELECT * FROM log_entries WHERE timestamp >= ? AND timestamp <= ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
        // Newest first, cut to at most limit rows, e.g. limit 10 returns that player's ten most
        // recent entries.
        String sql = "SELECT * FROM log_entries WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            // The limit is bound as an int parameter rather than joined into the SQL text.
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
    
    /**
     * Mirrors saveLogEntry, turning a NULL player_uuid back into a null UUID.
     */
    private LogEntry extractLogEntry(ResultSet rs) throws SQLException {
        long timestamp = rs.getLong("timestamp");
        String playerUuidStr = rs.getString("player_uuid");
        UUID playerUuid = playerUuidStr != null ? UUID.fromString(playerUuidStr) : null;
        String playerName = rs.getString("player_name");
        String action = rs.getString("action");
        String details = rs.getString("details");
        String world = rs.getString("world");
        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        return new LogEntry(timestamp, playerUuid, playerName, action, details, world, x, y, z);
    }
    
    // BlockLogEntry methods
    @Override
    public void saveBlockLog(BlockLogEntry entry) {
        // Appends one block change per call; the action enum is stored by name and the coordinates
        // as whole block numbers.
        String sql = "INSERT INTO block_logs (timestamp, player_uuid, player_name, action, world, x, y, z, block_type, block_data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, entry.getTimestamp());
            // Unlike log entries, block logs require a player: the UUID is always converted to
            // text on save and parsed back on load.
            pstmt.setString(2, entry.getPlayerUuid().toString());
            pstmt.setString(3, entry.getPlayerName());
            // The action is written as the enum constant's name, and extractBlockLogEntry passes
            // that same string back to the constructor.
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
    public List<BlockLogEntry> lookupBlockLogs(Location location, int radius, long startTime) {
        List<BlockLogEntry> entries = new ArrayList<>();
        // Matches a cube around the block with inclusive BETWEEN bounds on each axis plus a lower
        // time bound; there is no upper time bound and no order.
        String sql = "SELECT * FROM block_logs WHERE world = ? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ? AND timestamp >= ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The world is matched by name, so a location whose world is null cannot be looked up.
            pstmt.setString(1, location.getWorld().getName());
            // With block x 100 and radius 5 the range is 95 to 105, eleven blocks wide; y and z
            // are built the same way, e.g. y 64 gives 59 to 69 and z -20 gives -25 to -15.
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
        // All of one player's block changes since startTime, newest first, with no row limit.
        String sql = "SELECT * FROM block_logs WHERE player_uuid = ? AND timestamp >= ? ORDER BY timestamp DESC";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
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
    
    /**
     * Rebuilds a block log row; the action is passed to the constructor as the stored string, not
     * converted back to an enum here.
     */
    private BlockLogEntry extractBlockLogEntry(ResultSet rs) throws SQLException {
        long timestamp = rs.getLong("timestamp");
        UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));
        String playerName = rs.getString("player_name");
        // This string is the enum name written by saveBlockLog.
        String action = rs.getString("action");
        String world = rs.getString("world");
        int x = rs.getInt("x");
        int y = rs.getInt("y");
        int z = rs.getInt("z");
        String blockType = rs.getString("block_type");
        String blockData = rs.getString("block_data");
        return new BlockLogEntry(timestamp, playerUuid, playerName, action, world, x, y, z, blockType, blockData);
    }
}
