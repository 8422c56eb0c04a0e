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
    private long lastRequest;

    /** A lookup with the time it was made, for geoip.cacheTTLMinutes. */
    private record Cached(GeoIPResult result, long at) {
    }

    public GeoIPService(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks up an address, blocking; null when the lookup fails.
     */
    public GeoIPResult lookup(String ip) {
        long ttl = plugin.getConfigManager().getGeoIPCacheTTLMinutes() * 60000L;
        Cached cached = cache.get(ip);
        if (cached != null && System.currentTimeMillis() - cached.at() < ttl) {
            return cached.result();
        }

        waitForCooldown();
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
     */
    public void lookupAsync(String ip, Consumer<GeoIPResult> callback) {
        plugin.getAsyncUtil().runAsync(() -> {
            GeoIPResult result = lookup(ip);
            plugin.getAsyncUtil().runSync(() -> callback.accept(result));
        });
    }

    private synchronized void waitForCooldown() {
        long wait = lastRequest + plugin.getConfigManager().getGeoIPCooldownMs() - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastRequest = System.currentTimeMillis();
    }
}
