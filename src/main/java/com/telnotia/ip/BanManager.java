/*
 * Keeps IP bans in memory keyed by the IP string and mirrors each change to the storage provider
 * asynchronously, so checks never wait on storage. Banning also kicks matching online players and
 * may notify staff. isIPBanned expires bans lazily and removes them through unbanIP. The cache is
 * filled from storage by a background load started in the constructor.
 */
package com.telnotia.ip;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.IPBan;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BanManager {
    
    private final TelnoTiaMgr plugin;
    private final Map<String, IPBan> ipBanCache; // ip -> ban
    
    public BanManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.ipBanCache = new ConcurrentHashMap<>();
        
        loadAllBans();
    }
    
    private void loadAllBans() {
        // Loaded asynchronously, so for a short time after construction the cache holds only bans
        // added since; such a ban is replaced if storage holds one for the same IP.
        plugin.getAsyncUtil().runAsync(() -> {
            var allBans = plugin.getStorageProvider().loadAllIPBans();
            allBans.forEach(ban -> ipBanCache.put(ban.getIp(), ban));
            plugin.getLogger().info("Loaded " + allBans.size() + " IP bans.");
        });
    }
    
    public void banIP(String ip, String reason, String bannedBy, long duration) {
        long bannedAt = System.currentTimeMillis();
        // Example: duration 3600000 with bannedAt 1000 gives expiresAt 3601000; duration 0 gives
        // expiresAt 0 and permanent true.
        long expiresAt = duration > 0 ? bannedAt + duration : 0; // 0 = permanent
        boolean permanent = (duration == 0);
        
        IPBan ban = new IPBan(ip, reason, bannedBy, bannedAt, expiresAt, permanent);
        // The cache is updated before the storage write is queued, so an isIPBanned call right
        // after sees the ban.
        ipBanCache.put(ip, ban);
        
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().saveIPBan(ban);
        });
        
        // Kick online players with this IP
        kickPlayersWithIP(ip, reason);
        
        // Broadcast to staff if enabled
        if (plugin.getConfigManager().shouldBroadcastBansToStaff()) {
            // String.replace throws on a null replacement, so reason and bannedBy must be non-null
            // here.
            broadcastToStaff(
                plugin.getConfigManager().getMessage("ipban.broadcast")
                    .replace("%ip%", ip)
                    .replace("%reason%", reason)
                    .replace("%staff%", bannedBy)
            );
        }
    }
    
    public void unbanIP(String ip) {
        ipBanCache.remove(ip);
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().removeIPBan(ip);
        });
    }
    
    public boolean isIPBanned(String ip) {
        IPBan ban = ipBanCache.get(ip);
        if (ban == null) return false;
        
        // A permanent ban stays active whatever expiresAt holds; any other ban is active only
        // while expiresAt lies in the future.
        if (ban.isPermanent() || ban.getExpiresAt() > System.currentTimeMillis()) {
            return true;
        }
        
        // Ban expired, remove it
        unbanIP(ip);
        return false;
    }
    
    public IPBan getIPBan(String ip) {
        return ipBanCache.get(ip);
    }
    
    public List<IPBan> getAllBans() {
        // Because the filter calls isIPBanned, listing bans also deletes expired ones from the
        // cache and from storage.
        return ipBanCache.values().stream().filter(ban -> isIPBanned(ban.getIp())).toList();
    }
    
    public void kickPlayersWithIP(String ip, String reason) {
        String kickMessage = plugin.getConfigManager().getIPBanKickMessage()
            .replace("%reason%", reason);
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerIP = plugin.getIPTracker().getPlayerIP(player);
            // Compares against IPTracker.getPlayerIP, which returns a masked form when IP masking
            // is configured, so a ban matches only if its ip string is in that same form.
            if (playerIP != null && playerIP.equals(ip)) {
                // With isSilentKick true the kick runs directly on the calling thread; otherwise
                // it is scheduled on the main server thread via runTask.
                if (plugin.getConfigManager().isSilentKick()) {
                    player.kickPlayer(kickMessage);
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.kickPlayer(kickMessage);
                    });
                }
            }
        }
    }
    
    private void broadcastToStaff(String message) {
        Bukkit.getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.staff"))
            .forEach(p -> p.sendMessage(message));
    }
    
    /**
     * Writes every cached ban, including expired ones that no isIPBanned check has removed yet.
     */
    public void saveAll() {
        plugin.getAsyncUtil().runAsync(() -> {
            ipBanCache.values().forEach(ban -> {
                plugin.getStorageProvider().saveIPBan(ban);
            });
        });
    }
}
