/*
 * Loads the plugin's main config and an English language file, then answers typed lookups against
 * them, each with a built-in fallback when a key is missing. loadConfig must run before any
 * getter, since config and langConfig stay null until then; reload simply repeats it, replacing
 * both objects with freshly read ones. The message getter expands a prefix placeholder and turns &
 * colour codes into the section sign, while most settings are returned as stored.
 */
package com.telnotia.config;

import com.telnotia.TelnoTiaMgr;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final TelnoTiaMgr plugin;
    private FileConfiguration config;
    private FileConfiguration langConfig;
    
    public ConfigManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }
    
    public void loadConfig() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
        // then re-reads it from disk, so edits made since the last load are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // Holds the plugin's own configuration object, so changes made to it elsewhere are seen by
        // these getters until the next reload.
        config = plugin.getConfig();
        
        loadLanguageFile();
    }
    
    public void reload() {
        loadConfig();
    }
    
    private void loadLanguageFile() {
        File langFile = new File(plugin.getDataFolder(), "lang/english.yml");
        // The bundled file is copied out only when absent; after that the on-disk copy is what
        // gets loaded.
        if (!langFile.exists()) {
            plugin.saveResource("lang/english.yml", false);
        }
        
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        
        // When the jar contains the resource, the bundled copy is attached as defaults of the
        // loaded file; without it the file loads with no defaults.
        InputStream defConfigStream = plugin.getResource("lang/english.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defConfigStream));
            langConfig.setDefaults(defConfig);
        }
    }
    
    /**
     * The prefix is put in before colour translation, so & codes in the prefix are converted too,
     * e.g. prefix "&7[TT] " and message "%prefix%&cDone" give "§7[TT] §cDone". A missing key
     * returns a not-found text naming the path, and a missing prefix just erases the placeholder.
     */
    public String getMessage(String path) {
        String message = langConfig.getString("messages." + path, "Message not found: " + path);
        String prefix = langConfig.getString("messages.prefix", "");
        // Every & becomes §, including any meant as plain text.
        return message.replace("%prefix%", prefix).replace("&", "§");
    }
    
    /**
     * Unlike getMessage, no prefix or colour translation is applied, and a missing key gives an
     * empty string.
     */
    public String getWebhookMessage(String path) {
        return langConfig.getString("webhook." + path, "");
    }
    
    public boolean isFeatureEnabled(String feature) {
        // Features are off unless set true under features.<name>.
        return config.getBoolean("features." + feature, false);
    }
    
    // Storage Settings
    public String getStorageType() {
        // Falls back to LOCAL when storage.type is absent; the value is returned as written, with
        // no case change or check.
        return config.getString("storage.type", "LOCAL");
    }
    
    public boolean shouldFailOnDbError() {
        return config.getBoolean("storage.failOnDbError", false);
    }
    
    public int getSaveIntervalSeconds() {
        return config.getInt("storage.local.saveIntervalSecs", 60);
    }
    
    // MySQL Settings
    public String getMySQLHost() {
        return config.getString("storage.mysql.host", "localhost");
    }
    
    public int getMySQLPort() {
        return config.getInt("storage.mysql.port", 3306);
    }
    
    public String getMySQLDatabase() {
        return config.getString("storage.mysql.database", "unified");
    }
    
    public String getMySQLUser() {
        return config.getString("storage.mysql.user", "username");
    }
    
    public String getMySQLPassword() {
        return config.getString("storage.mysql.password", "password");
    }
    
    public int getMySQLPoolSize() {
        return config.getInt("storage.mysql.poolSize", 5);
    }
    
    public boolean getMySQLUseSSL() {
        return config.getBoolean("storage.mysql.useSSL", false);
    }
    
    // SQLite Settings
    public String getSQLiteFileName() {
        return config.getString("storage.sqlite.fileName", "unified.db");
    }
    
    // Performance Settings
    public int getThreadPoolSize() {
        return config.getInt("performance.threadPoolSize", 4);
    }
    
    public int getAsyncQueueCapacity() {
        return config.getInt("performance.asyncQueueCapacity", 1000);
    }
    
    public boolean isAutoSaveEnabled() {
        return config.getBoolean("performance.autoSaveOnShutdown", true);
    }
    
    // IP Tracking Settings
    public int getIPHistorySize() {
        return config.getInt("ip.ipHistorySize", 10);
    }
    
    public boolean isIPBanEnabled() {
        return config.getBoolean("ip.ban.enabled", true);
    }
    
    public String getIPBanKickMessage() {
        // Colour codes are translated here, but the %reason% placeholder is left in the returned
        // text.
        return config.getString("ip.ban.kickMessage", "You are banned by IP: %reason%")
            .replace("&", "§");
    }
    
    public boolean shouldAutoCheckIPOnJoin() {
        return config.getBoolean("ip.ban.autoCheckOnJoin", true);
    }
    
    public boolean shouldBroadcastBansToStaff() {
        return config.getBoolean("ip.ban.broadcastToStaff", true);
    }
    
    public boolean isSilentKick() {
        return config.getBoolean("ip.ban.silentKick", false);
    }
    
    // Alt Detection Settings
    public boolean isAltDetectionEnabled() {
        return config.getBoolean("altDetection.enabled", true);
    }
    
    public int getSharedIPThreshold() {
        return config.getInt("altDetection.sharedIpThreshold", 2);
    }
    
    public int getAltTimeWindowDays() {
        return config.getInt("altDetection.timeWindowDays", 30);
    }
    
    public boolean shouldAutoTempban() {
        return config.getBoolean("altDetection.autoTempban", false);
    }
    
    public int getTempbanDurationSeconds() {
        return config.getInt("altDetection.tempbanDurationSecs", 86400);
    }
    
    public boolean shouldIgnoreWhitelist() {
        return config.getBoolean("altDetection.ignoreWhitelist", true);
    }
    
    // GeoIP Settings
    public boolean isGeoIPEnabled() {
        return config.getBoolean("geoip.enabled", true);
    }
    
    public String getGeoIPProviderUrl() {
        // The {ip} placeholder is returned untouched.
        return config.getString("geoip.providerUrl", "http://ip-api.com/json/{ip}");
    }
    
    public int getGeoIPCacheTTLMinutes() {
        return config.getInt("geoip.cacheTTLMinutes", 1440);
    }
    
    public long getGeoIPCooldownMs() {
        return config.getLong("geoip.cooldownMs", 500);
    }
    
    public boolean shouldLookupGeoIPOnJoin() {
        return config.getBoolean("geoip.lookupOnJoin", true);
    }
    
    // Logging Settings
    public boolean shouldLogToFiles() {
        return config.getBoolean("logging.logsToFiles", true);
    }
    
    public boolean shouldLogToDatabase() {
        return config.getBoolean("logging.logsToDatabase", false);
    }
    
    public int getFileRetentionDays() {
        return config.getInt("logging.fileRetentionDays", 7);
    }
    
    public boolean isLogCategoryEnabled(String category) {
        // Categories default to off, so only those set true under logging.categories are enabled.
        return config.getBoolean("logging.categories." + category, false);
    }
    
    public boolean isMetricsEnabled() {
        return config.getBoolean("logging.metrics.enabled", true);
    }
    
    public int getMetricsSamplingInterval() {
        return config.getInt("logging.metrics.samplingIntervalSecs", 300);
    }
    
    public boolean isCommandBlacklistEnabled() {
        return config.getBoolean("logging.blacklist.enabled", true);
    }
    
    public List<String> getBlacklistedCommands() {
        // Bukkit returns an empty list when the key is absent, here and for the whitelist below.
        return config.getStringList("logging.blacklist.commands");
    }
    
    public boolean isPlayerWhitelistEnabled() {
        return config.getBoolean("logging.whitelist.enabled", true);
    }
    
    public List<String> getWhitelistedPlayers() {
        return config.getStringList("logging.whitelist.players");
    }
    
    // Playtime Settings
    public boolean isPlaytimeEnabled() {
        return config.getBoolean("playtime.enabled", true);
    }
    
    public boolean shouldTrackAFK() {
        return config.getBoolean("playtime.trackAFK", false);
    }
    
    public int getAFKThresholdSeconds() {
        return config.getInt("playtime.afkThresholdSeconds", 300);
    }
    
    public int getPlaytimeSaveInterval() {
        return config.getInt("playtime.saveIntervalSecs", 120);
    }
    
    // Moderation Settings
    public boolean isModerationEnabled() {
        return config.getBoolean("moderation.enabled", true);
    }
    
    public boolean shouldSyncWithBukkit() {
        return config.getBoolean("moderation.syncWithBukkit", true);
    }
    
    public String getDefaultBanReason() {
        return config.getString("moderation.defaultBanReason", "Violated server rules");
    }
    
    public String getDefaultMuteReason() {
        return config.getString("moderation.defaultMuteReason", "Chat violation");
    }
    
    public boolean areSilentBans() {
        return config.getBoolean("moderation.silentBans", false);
    }
    
    // Privacy Settings
    public boolean shouldObfuscateIPs() {
        return config.getBoolean("privacy.obfuscateIPs", false);
    }
    
    public boolean shouldLogIPs() {
        return config.getBoolean("privacy.logIPs", true);
    }
    
    public int getDataRetentionDays() {
        return config.getInt("privacy.dataRetentionDays", 90);
    }
    
    /**
     * The reload swaps in a new object, so a reference held across a reload keeps pointing at the
     * old one.
     */
    public FileConfiguration getConfig() {
        return config;
    }
    
    public FileConfiguration getLangConfig() {
        return langConfig;
    }
}
