package com.telnotia.geoip;

import com.google.gson.Gson;
import com.telnotia.TelnoTiaMgr;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Looks up where an IP address is, over HTTP at geoip.providerUrl, with a cache and a cooldown between requests.
 */
public class GeoIPService {

    private final TelnoTiaMgr plugin;
    private final Gson gson = new Gson();
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private long nextRequest;

    /** A lookup with the time it was made, for geoip.cacheTTLMinutes. */
    private record Cached(GeoIPResult result, long at) {
    }

    public GeoIPService(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    /** A cached answer still within geoip.cacheTTLMinutes, or null. */
    private GeoIPResult cached(String ip) {
        long ttl = plugin.getConfigManager().getGeoIPCacheTTLMinutes() * 60000L;
        Cached cached = cache.get(ip);
        return cached != null && System.currentTimeMillis() - cached.at() < ttl ? cached.result() : null;
    }

    /**
     * Looks up an address, blocking; null when the lookup fails.
     */
    private GeoIPResult lookup(String ip) {
        GeoIPResult cached = cached(ip);
        if (cached != null) {
            return cached;
        }

        String url = plugin.getConfigManager().getGeoIPProviderUrl().replace("{ip}", ip);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                GeoIPResult result = gson.fromJson(reader, GeoIPResult.class);
                if (result == null || !result.isSuccess()) {
                    return null;
                }
                cache.put(ip, new Cached(result, System.currentTimeMillis()));
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("GeoIP lookup failed for " + ip + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks up an address off the server thread; the callback runs later on the server thread, with null on failure.
     * A request waits out the cooldown on the scheduler, not on a thread of the plug-in's shared async pool.
     */
    public void lookupAsync(String ip, Consumer<GeoIPResult> callback) {
        long wait = cached(ip) != null ? 0 : reserveRequest();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getAsyncUtil().runAsync(() -> {
            GeoIPResult result = lookup(ip);
            plugin.getAsyncUtil().runSync(() -> callback.accept(result));
        }), (wait + 49) / 50);
    }

    /** Takes the next free request time, geoip.cooldownMs after the one before; gives how long until it comes. */
    private synchronized long reserveRequest() {
        long now = System.currentTimeMillis();
        long at = Math.max(now, nextRequest);
        nextRequest = at + plugin.getConfigManager().getGeoIPCooldownMs();
        return at - now;
    }
}
