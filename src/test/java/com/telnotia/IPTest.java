/*
 * Drives IP tracking, IP bans and alt detection through the harness's console lines and checks
 * what the server prints. Each test starts a fresh server in its own temporary folder. Join lines
 * give players their addresses, and an opped Admin is online so that staff notifications can be
 * read from the output. The tests cover /ipg lookups, permanent and timed IP bans with kicks and
 * refused joins, and alt detections that are stored, acted on and not repeated.
 */
package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 (IP tracking and /ipg), 4 (IP ban enforcement) and 5 (alt detection on join). */
class IPTest {

    @TempDir
    Path dir;

    @Test
    void ipgLooksUpBansAndUnbans() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Alice joins from two addresses so her history holds both, and Bob joins from the
            // first of them, linking him to Alice by one shared IP.
            h.run("join Admin 192.0.2.1", "op Admin", "join Alice 10.0.0.5", "quit Alice", "join Alice 10.0.1.5",
                "join Bob 10.0.0.5");

            h.run("/ipg lookup Alice");
            h.await("Current IP: 10.0.1.5");
            assertTrue(h.saw("IP History: 10.0.0.5, 10.0.1.5"));
            h.run("/ipg ip 10.0.0.5");
            String accounts = h.await("Accounts on 10.0.0.5 (2): ");
            assertTrue(accounts.contains("Alice") && accounts.contains("Bob"), accounts);
            h.run("/ipg alts Bob");
            h.await("Alice - shared IPs: 10.0.0.5");

            // A player's name bans their current IP: they are kicked and staff told
            h.run("/ipg ban Bob grief");
            h.await("Bob was kicked: You are banned by IP: grief");
            assertTrue(h.saw("[Admin] [ServG] IP 10.0.0.5 was banned by CONSOLE: grief"));
            assertTrue(h.saw("Banned IP 10.0.0.5 (permanent): grief"));
            // Carol has never joined before, so her refusal shows that the ban is on the address
            // and not on the accounts.
            h.run("join Carol 10.0.0.5");
            h.await("Carol was refused: You are banned by IP: grief");
            h.run("/ipg banlist");
            h.await("10.0.0.5 - grief (by CONSOLE, permanent)");

            // The unban and the join run together, so the join is checked against the lifted ban.
            h.run("/ipg unban 10.0.0.5", "join Carol 10.0.0.5");
            h.await("Carol joined the game");

            // Error paths are run together: no subcommand, an unknown player, an address that is
            // not banned, and a non-op sender.
            h.run("/ipg", "/ipg lookup Nobody", "/ipg unban 10.9.9.9", "/ipg ban Nobody", "as Carol /ipg banlist");
            assertTrue(h.saw("Usage: /ipg <lookup|ip|alts|ban|unban|banlist>"));
            assertTrue(h.saw("Player not found: Nobody"));
            assertTrue(h.saw("That IP is not banned: 10.9.9.9"));
            assertTrue(h.saw("[Carol] You don't have permission"));
            // Tab completion on the partial word "lo" must offer lookup and nothing else.
            h.run("tab Admin /ipg lo");
            h.await("Tab: [lookup]");
        }
    }

    @Test
    void temporaryIpBanExpires() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // "1s" sets a one-second ban and "flood" is the reason shown to the refused player.
            h.run("/ipg ban 10.0.0.9 1s flood", "join Dan 10.0.0.9");
            h.await("Dan was refused: You are banned by IP: flood");
            // Waiting 1.2 s passes the 1 s ban, so the ban list is empty and Dan's next join
            // succeeds.
            h.run("sleep 1.2", "/ipg banlist");
            h.await("=== IP Bans (0) ===");
            h.run("join Dan 10.0.0.9");
            h.await("Dan joined the game");
        }
    }

    @Test
    void accountsSharingEnoughIpsAreDetectedAndStaffTold() throws Exception {
        // The 500 ms GeoIP cooldown spaces out lookups, and the 1 s save interval makes auto-saves
        // happen within the test's sleeps.
        try (Harness h = Harness.start(dir, "altDetection.autoTempban", true, "geoip.cooldownMs", 500,
                "storage.local.saveIntervalSecs", 1)) {
            h.run("join Admin 192.0.2.1", "op Admin",
                "join Alice 10.0.0.5", "quit Alice", "join Alice 10.0.1.5", "quit Alice");
            for (int i = 1; i <= 6; i++) { // new addresses: their GeoIP lookups wait out the cooldown one after another
                h.run("join P" + i + " 203.0.113." + i);
            }
            h.run("join Bob 10.0.0.5");
            assertFalse(h.saw("may be an alt"), "one shared IP is under the threshold of two");

            // Rejoining from Alice's second address gives Bob two shared IPs, which meets the
            // threshold.
            h.run("quit Bob", "join Bob 10.0.1.5");
            h.await("[Admin] [ServG] Bob may be an alt of Alice (shared IP 10.0.1.5, confidence 100%)");
            UUID bob = Bukkit.getOfflinePlayer("Bob").getUniqueId();
            // Detections are stored off the server thread, so the test polls for them. Two stored
            // detections still count as one alt, since both link Bob to Alice.
            Harness.eventually(() -> h.plugin().getStorageProvider().loadAltDetections(bob).size() == 2, "detections not stored");
            assertEquals(1, h.plugin().getAltDetector().getAltCount(bob));

            // The detection with full confidence tempbans the shared IP
            h.await("Bob was kicked: You are banned by IP: Suspected alt account");
            assertTrue(h.plugin().getBanManager().isIPBanned("10.0.1.5"));

            // Each join's check runs for that join; auto-saves and a restart store no copies
            h.run("sleep 2.5");
            assertEquals(1, h.server().getOutput().stream().filter(line -> line.contains("Bob may be an alt of Alice (shared IP 10.0.0.5")).count());
            assertEquals(2, h.plugin().getStorageProvider().loadAltDetections(bob).size());
            // The restart reloads the stored detections from the same folder. The count staying at
            // two afterwards shows that later saves add no duplicates.
            h.restart();
            h.run("sleep 2.5");
            assertEquals(2, h.plugin().getStorageProvider().loadAltDetections(bob).size());

            // A pair already detected is not detected again when Bob comes back
            h.run("join Admin 192.0.2.1", "join Bob 10.0.0.5", "sleep 0.5");
            assertFalse(h.saw("may be an alt"), String.join("\n", h.output()));
            assertEquals(2, h.plugin().getStorageProvider().loadAltDetections(bob).size());
        }
    }
}
