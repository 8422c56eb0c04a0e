/*
 * Looks up whether an IP address is a VPN, proxy or Tor exit by fetching the configured URL with
 * {ip} filled in and reading the JSON entry keyed by that address. check blocks the calling
 * thread, with five-second connect and read timeouts, and caches each parsed answer per address
 * for the life of this object. checkAsync runs check on the async pool and then delivers the
 * result on the server thread.
 */
package com.telnotia.vpn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
 * Asks a proxycheck.io-style service (vpn.providerUrl, v2 answer format) whether an address is a VPN, proxy or Tor exit.
 */
public class VPNDetector {

    private final TelnoTiaMgr plugin;
    private final Map<String, VPNCheckResult> cache = new ConcurrentHashMap<>();

    public VPNDetector(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    public VPNCheckResult check(String ip) {
        VPNCheckResult cached = cache.get(ip);
        if (cached != null) {
            return cached;
        }

        String url = plugin.getConfigManager().getConfig()
            .getString("vpn.providerUrl", "https://proxycheck.io/v2/{ip}?vpn=1").replace("{ip}", ip);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String status = json.has("status") ? json.get("status").getAsString() : "";
                // Because && binds tighter than ||, this reads as "neither ok nor warning, or no
                // entry for this address". Such an answer counts as clean and is not cached, so
                // the next call asks again.
                if (!status.equals("ok") && !status.equals("warning") || !json.has(ip)) {
                    return new VPNCheckResult(false, false, false);
                }
                JsonObject entry = json.getAsJsonObject(ip);
                boolean flagged = entry.has("proxy") && entry.get("proxy").getAsString().equalsIgnoreCase("yes");
                String type = entry.has("type") ? entry.get("type").getAsString() : "";
                boolean vpn = flagged && type.equalsIgnoreCase("VPN");
                boolean tor = flagged && type.equalsIgnoreCase("TOR");
                // The flags exclude one another. A flagged address of type VPN sets only vpn, one
                // of type TOR sets only tor, and any other type, blank included, sets only proxy.
                // For example, proxy "yes" with type "SOCKS5" gives (false, true, false).
                VPNCheckResult result = new VPNCheckResult(vpn, flagged && !vpn && !tor, tor);
                cache.put(ip, result);
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Network, HTTP and parse errors all end here as an uncached clean result, so a failed
            // lookup never marks a player suspicious.
            plugin.getLogger().warning("VPN check failed for " + ip + ": " + e.getMessage());
            return new VPNCheckResult(false, false, false);
        }
    }

    /**
     * Checks off the server thread; the callback runs later on the server thread.
     */
    public void checkAsync(String ip, Consumer<VPNCheckResult> callback) {
        plugin.getAsyncUtil().runAsync(() -> {
            VPNCheckResult result = check(ip);
            plugin.getAsyncUtil().runSync(() -> callback.accept(result));
        });
    }
}
