package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 (GeoIP), 7 (/getinfo), 11 (VPN), 13 (clusters), 19 (risk) and 20 (correlation), against the stand-in lookup server. */
class LookupTest {

    @TempDir
    Path dir;

    @Test
    void geoipShowsWhereAnAddressIsAndFlagsHighRiskCountries() throws Exception {
        try (Harness h = Harness.start(dir, "risk.highRiskCountries", List.of("Japan"))) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Alice 10.0.1.5", "/geoip Alice");
            h.await("ISP: Example Fibre"); // the last line of the answer
            assertTrue(h.saw("City: Paris") && h.saw("Country: France (FR)"));

            h.run("/geoip 203.0.113.7");
            h.await("Country: Japan (JP)");
            // The request count is taken after the first answer. The repeat must come from the
            // GeoIP cache and leave the count unchanged.
            int requests = Harness.lookup.getRequestCount();
            h.run("/geoip 203.0.113.7");
            h.await("Country: Japan (JP)");
            assertEquals(requests, Harness.lookup.getRequestCount(), "a cached address is not asked again");

            h.run("/geoip 172.16.0.1");
            // An address with no data gives this line rather than an error.
            h.await("No GeoIP data for 172.16.0.1");
            // A malformed address, an unknown name and a missing argument are tried together; the
            // check covers the usage and not-found lines.
            h.run("/geoip a.b", "/geoip Nobody", "/geoip");
            assertTrue(h.saw("Usage: /geoip <player|ip>") && h.saw("Player not found: Nobody"));

            // New 15 + brand and IP clusters 20 = 35, Low; the country's 10 makes it Medium, and staff are told
            h.run("join Carol 203.0.113.7", "join Bob 203.0.113.7");
            h.await("[Admin] [Risk Alert] Bob - Medium (Score: 45)");
            assertFalse(h.saw("[Risk Alert] Carol"));
            h.run("/getinfo Bob");
            // await gives the first Risk Flags line since this run, so the flags checked are
            // Bob's.
            assertTrue(h.await("Risk Flags: ").contains("HIGH_RISK_COUNTRY"), String.join("\n", h.output()));
            h.run("/getinfo Alice");
            assertFalse(h.await("Risk Flags: ").contains("HIGH_RISK_COUNTRY"));
        }
    }

    @Test
    void vpnOnJoinAlertsStaffAndKicks() throws Exception {
        try (Harness h = Harness.start(dir, "vpn.kickOnDetection", true)) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Carol 10.0.0.7", "join Bob 10.66.1.2");
            h.await("[Admin] [VPN] Bob joined with suspicious IP");
            h.await("Bob was kicked: VPN/Proxy detected. Please disable and reconnect.");
            assertFalse(h.saw("Carol joined with suspicious IP") || h.saw("Carol was kicked"));
            assertFalse(h.saw("[Carol] [VPN]"), "only staff with unified.vpn.alerts are told");
        }
    }

    @Test
    void riskAlertOnJoinAndKickAtCritical() throws Exception {
        try (Harness h = Harness.start(dir, "risk.autoKickCritical", true)) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.88.0.4");
            // Proxy 25 + new account 15 + client brand cluster with Admin 10 = 50: MEDIUM
            h.await("[Admin] [Risk Alert] Bob - Medium (Score: 50)");
            assertTrue(h.saw("Flags: PROXY_DETECTED, ACCOUNT_CLUSTER, NEW_ACCOUNT"), String.join("\n", h.output()));
            assertFalse(h.saw("Bob was kicked"));

            // Tor 40 + new 15 + IP and brand clusters 20 + one punishment 5 = 80: CRITICAL
            h.run("quit Bob", "/warn Bob language", "join Eve 10.77.0.1", "sleep 0.3", "join Bob 10.77.0.1");
            h.await("[Admin] [Risk Alert] Bob - Critical (Score: 80)");
            // The kick needs Critical, which Bob's first join at Medium did not reach.
            h.await("Bob was kicked: Security check failed. Please contact an administrator.");
        }

        // A slow VPN service holds the one pool thread: Bob has left when his analysis runs, and still gets a profile
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Each request waits 300 ms, keeping the single pool thread busy while Bob joins
                // and quits.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A response length of 0 tells the JDK server to send the body chunked, so it may be
            // any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        slow.start();
        // With one pool thread, lookups queue behind each other. Only the VPN URL points at the
        // slow server; GeoIP still goes to the harness's lookup server.
        try (Harness h = Harness.start(dir.resolve("slow"), "performance.threadPoolSize", 1,
                "vpn.providerUrl", "http://127.0.0.1:" + slow.getAddress().getPort() + "/v2/{ip}")) {
            h.run("join Alice 10.0.0.5", "join Bob 10.0.0.6", "quit Bob");
            // Polled because the profile is built after the queued lookups finish, and looked up
            // by UUID because Bob is offline by then.
            Harness.eventually(() -> h.plugin().getRiskAlertSystem().getProfile(Bukkit.getOfflinePlayer("Bob").getUniqueId()) != null,
                "no risk profile for Bob");
        } finally {
            // Stopped at once in finally, even when the harness fails to start or the check fails.
            slow.stop(0);
        }
    }

    @Test
    void correlatedAccountsAlertStaffAndShowInGetinfo() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Alice 10.0.0.5", "quit Alice", "join Bob 10.0.0.5");
            // Shared IP 20 + same IP cluster 30 + accounts made within an hour 15
            h.await("[Admin] [Correlation] Player Bob has 1 correlated accounts:");
            h.await("[Admin]   - Alice (Score: 65)");

            h.run("/getinfo Bob");
            h.await("=== Player Info: Bob ===");
            // Each expected line of Bob's report. The vanilla cluster of three accounts and the IP
            // cluster of two match the three players who joined and the two on 10.0.0.5.
            for (String line : List.of("Online: Yes", "Current IP: 10.0.0.5", "Playtime: ", "Detected Alts: 0", "Banned: No",
                    "Muted: No", "Trust: 50 Neutral", "Risk: ", "Clusters: IP 10.0.0.5 (2 accounts), HARDWARE vanilla (3 accounts)",
                    "Correlated Accounts: Alice (65)")) {
                assertTrue(h.saw(line), line + "\n" + String.join("\n", h.output()));
            }
            // An unknown player and a missing argument, checked through the not-found and usage
            // lines.
            h.run("/getinfo Nobody", "/getinfo");
            assertTrue(h.saw("Player not found: Nobody") && h.saw("Usage: /getinfo <player>"));
        }
    }
}
