/*
 * Reads webhook settings from a separate webhook-config.yml, copied out of the jar when absent and
 * loaded by loadConfig, which must run before any getter. Per-type settings sit under
 * webhooks.<type>, so a type named bans reads webhooks.bans.url; missing keys fall back to fixed
 * values such as disabled, an empty URL, three retries and a 5000 timeout.
 */
package com.telnotia.config;

import com.telnotia.TelnoTiaMgr;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WebhookConfigManager {
    
    private final TelnoTiaMgr plugin;
    private FileConfiguration config;
    
    public WebhookConfigManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }
    
    public void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "webhook-config.yml");
        if (!configFile.exists()) {
            plugin.saveResource("webhook-config.yml", false);
        }
        // No bundled defaults are attached, so any key absent from the file uses the getter's own
        // fallback.
        config = YamlConfiguration.loadConfiguration(configFile);
    }
    
    public boolean isWebhookEnabled(String type) {
        return config.getBoolean("webhooks." + type + ".enabled", false);
    }
    
    public String getWebhookUrl(String type) {
        return config.getString("webhooks." + type + ".url", "");
    }
    
    public String getMentionRole(String type) {
        return config.getString("webhooks." + type + ".mentionRole", "");
    }
    
    public int getRetryAttempts(String type) {
        return config.getInt("webhooks." + type + ".retryAttempts", 3);
    }
    
    public int getRetryDelayMs(String type) {
        return config.getInt("webhooks." + type + ".retryDelayMs", 1000);
    }
    
    public List<String> getLogCategories() {
        // Always read from the logs type; an absent list comes back empty.
        return config.getStringList("webhooks.logs.categories");
    }
    
    public String getGlobalUsername() {
        return config.getString("global.username", "TelnoTiaMgr");
    }
    
    public String getGlobalAvatarUrl() {
        return config.getString("global.avatarUrl", "");
    }
    
    public int getGlobalTimeout() {
        return config.getInt("global.timeout", 5000);
    }
}
