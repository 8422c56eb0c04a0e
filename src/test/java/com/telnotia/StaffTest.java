/*
 * Exercises staff tools through scripted Harness runs: vanish, staff mode and its hotbar items,
 * command and social spies, snapshots, the block log, flood alerts, trust scoring and security
 * logging. Most tests join an opped Admin and a plain Bob, act through "as" lines, player actions
 * and "state" dumps, and then await or check the printed lines. The block-log and trust tests also
 * call the plugin's objects directly and poll with Harness.eventually, because their results can
 * appear later than the printed output.
 */
package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnotia.logging.LogRotationTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 (logging), 12 (stress), 15/16 (spies), 17 (snapshots), 18 (trust), 21 (vanish), 22 (staff mode), 24 (block log). */
class StaffTest {

    @TempDir
    Path dir;

    @Test
    void vanishHidesFromPlayersWithoutSeePermissionAlsoLaterOnes() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Bob sees nobody because the only other player, Admin, is vanished.
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5", "as Admin /vanish", "state Bob");
            h.await("[Admin] You are now vanished.");
            h.await("sees: []");
            // Dave is opped and then rejoins, so he can see Admin while Carol, who joined after
            // the vanish, still cannot.
            h.run("join Carol 10.0.0.6", "join Dave 10.0.0.7", "op Dave", "quit Dave", "join Dave 10.0.0.7", "state Carol");
            h.await("sees: [Bob, Dave]");
            h.run("state Dave");
            h.await("sees: [Admin, Bob, Carol]");
            // Admin quits and rejoins, yet Erin, who joined meanwhile, still cannot see him, so
            // vanish lasts across a rejoin.
            h.run("quit Admin", "join Erin 10.0.0.8", "join Admin 192.0.2.1", "state Erin");
            h.await("sees: [Bob, Carol, Dave]");
            // A vanished player must not pick up items, while Bob still can.
            h.run("pickup Admin DIAMOND", "pickup Bob DIAMOND");
            h.await("Admin did not pick up DIAMOND");
            h.await("Bob picked up DIAMOND");

            h.run("as Admin /vanish", "state Bob");
            h.await("[Admin] You are no longer vanished.");
            // Once Admin is visible again, he is listed last in Bob's view.
            h.await("sees: [Carol, Dave, Erin, Admin]");
            h.run("as Bob /vanish", "/vanish");
            assertTrue(h.saw("[Bob] You don't have permission") && h.saw("This command can only be used by players!"));
        }
    }

    @Test
    void staffModeSavesAndRestoresAndItsItemsWork() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Admin holds a DIAMOND before /staff, so the test can check that it is put away and
            // later given back.
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5", "pickup Admin DIAMOND", "as Admin /staff", "state Admin");
            h.await("[Admin] Staff mode enabled");
            String state = String.join("\n", h.output());
            assertTrue(state.contains("game mode CREATIVE, allow flight true, flying true"), state);
            assertTrue(state.contains("0: COMPASS \"Inspect Tool\"") && state.contains("8: REDSTONE \"Vanish Toggle\""), state);
            // The inventory line from the state dump must no longer hold the diamond while staff
            // mode is on.
            assertFalse(h.await("inventory: ").contains("DIAMOND"), state);
            h.run("state Bob");
            // Staff mode also hides Admin from Bob.
            h.await("sees: []");

            h.run("hold Admin 0", "click Admin Bob");
            h.await("[Admin] === Player Info: Bob ===");
            h.run("hold Admin 1", "click Admin");
            h.await("[Admin] Online players (2): Admin, Bob");
            // The first inventory click comes before Bob picks up bread. The bread must appear in
            // the second window.
            h.run("hold Admin 2", "click Admin Bob", "pickup Bob BREAD", "click Admin Bob");
            h.await("[Admin] (inventory window) [0: BREAD]");
            h.run("hold Admin 3", "click Admin Bob", "move Bob 31 70 31");
            h.await("[Bob] [!] You have been frozen by staff!");
            assertTrue(h.saw("Bob could not move")); // the off hand's click does not unfreeze him again
            h.run("click Admin Bob");
            h.await("[Bob] You have been unfrozen.");
            // Slot 4 takes a snapshot, numbered #1 as Bob's first snapshot.
            h.run("hold Admin 4", "click Admin Bob");
            h.await("[Admin] Snapshot #1 taken of Bob");
            // Bob moves to 30 70 30 first, so slot 7's teleport can be checked by Admin's new
            // position.
            h.run("move Bob 30 70 30", "hold Admin 7", "click Admin", "state Admin");
            h.await("[Admin] Teleported to Bob");
            h.await("State of Admin: at 30.0 70.0 30.0");
            // Slot 8 toggles vanish. Staff mode vanished Admin, so this click makes him visible.
            h.run("hold Admin 8", "click Admin");
            h.await("[Admin] You are no longer vanished.");

            h.run("as Admin /staff", "state Admin");
            h.await("[Admin] Staff mode disabled");
            state = String.join("\n", h.output());
            // Disabling staff mode brings back survival with no flight and puts the diamond back
            // in slot 0.
            assertTrue(state.contains("game mode SURVIVAL, allow flight false, flying false") && state.contains("[0: DIAMOND]"), state);
        }
    }

    @Test
    void spiesSeeOtherPlayersCommandsAndPrivateMessages() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Admin turns on both spies. "[CS]" relays Bob's commands and "[SS]" relays his
            // private messages, while Carol still gets the whisper.
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5", "join Carol 10.0.0.6",
                "as Admin /commandspy", "as Admin /socialspy", "as Bob /ptime", "as Bob /msg Carol meet at spawn");
            h.await("[Admin] [CS] Bob: /ptime");
            h.await("[Admin] [SS] Bob -> Carol: meet at spawn");
            assertTrue(h.saw("[Carol] Bob whispers to you: meet at spawn"));

            // Both spies toggle off, so Bob's next message must reach Carol with no relay to
            // Admin.
            h.run("as Admin /socialspy", "as Admin /commandspy", "as Bob /msg Carol again");
            h.await("[Carol] Bob whispers to you: again");
            assertFalse(h.saw("[Admin] [SS]") || h.saw("[Admin] [CS]"));
            h.run("/socialspy", "as Bob /commandspy");
            assertTrue(h.saw("This command can only be used by players!") && h.saw("[Bob] You don't have permission"));
        }
    }

    @Test
    void snapshotsAreTakenListedAndShown() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Snapshots are numbered per player from 1, so two calls give #1 and #2.
            h.run("join Bob 10.0.0.5", "pickup Bob BREAD", "/snapshot Bob", "/snapshot Bob", "/snapshot list Bob");
            h.await("#2 ");
            assertTrue(h.saw("Snapshot #1 taken of Bob"));
            h.run("/snapshot view Bob 1");
            h.await("=== Snapshot #1 of Bob ===");
            assertTrue(h.saw("IP: 10.0.0.5 History: 10.0.0.5") && h.saw("Inventory: BREAD") && h.saw("Location: world 0 64 0"));
            // Asking for #5 reports the valid range 1-2. Bob's bare list and bare view both give
            // usage, hence the count of 2.
            h.run("/snapshot view Bob 5", "/snapshot Nobody", "/snapshot list Carol", "/snapshot list", "/snapshot view");
            assertTrue(h.saw("No snapshot #5 (1-2)") && h.saw("Player not found: Nobody") && h.saw("No snapshots of Carol"));
            assertEquals(2, h.output().stream().filter(line -> line.contains("Usage: /snapshot")).count());

            // After the restart the numbering begins at #1 again.
            h.restart(); // a remembered player joins at the spawn again
            h.run("join Bob 10.0.0.5", "/snapshot Bob");
            h.await("Snapshot #1 taken of Bob");
        }
    }

    @Test
    void blockChangesAreStoredAndRolledBackOrRestored() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Alice places glass, Bob places stone and breaks the glass, so only Bob's two changes
            // count. FOO is unknown both when placed and when picked up, hence two errors.
            h.run("join Alice 10.0.0.6", "join Bob 10.0.0.5", "place Alice GLASS 5 64 5", "place Bob STONE 1 64 1",
                "break Bob 5 64 5", "place Bob FOO 2 64 2", "pickup Bob FOO");
            assertEquals(2, h.output().stream().filter(line -> line.contains("Unknown material: FOO")).count());
            World world = Bukkit.getWorld("world");
            UUID bob = Bukkit.getOfflinePlayer("Bob").getUniqueId();
            // lookupPlayer with a 60000 ms window must find Bob's place and break.
            Harness.eventually(() -> h.plugin().getBlockLogger().lookupPlayer(bob, 60000).size() == 2, "block log not stored");

            // Rolling back Bob's changes removes his stone and puts Alice's glass back.
            h.plugin().getBlockLogger().rollback(bob, 60000);
            Harness.eventually(() -> world.getBlockAt(1, 64, 1).getType() == Material.AIR
                && world.getBlockAt(5, 64, 5).getType() == Material.GLASS, "rollback did not revert Bob's changes");

            h.run("break Alice 5 64 5");
            // The glass spot now holds three records: Alice's place, Bob's break and Alice's
            // break.
            Harness.eventually(() -> h.plugin().getBlockLogger().lookup(new Location(world, 5, 64, 5), 0, 60000).size() == 3, "not stored");
            // A restore centred one block off, with radius 1, is expected to reach 5 64 5 and
            // bring the glass back.
            h.plugin().getBlockLogger().restore(new Location(world, 4, 64, 4), 1, 60000);
            Harness.eventually(() -> world.getBlockAt(5, 64, 5).getType() == Material.GLASS, "restore did not put the glass back");
        }
    }

    @Test
    void chatAndCommandFloodsAlertStaff() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5");
            // Commands run one a tick (20 a second), chat lines at once: enough that any split over the one-second windows passes the limits
            String[] lines = new String[50];
            for (int i = 0; i < 30; i++) {
                lines[i] = "as Bob /ptime";
            }
            for (int i = 0; i < 20; i++) {
                lines[30 + i] = "chat Bob hello " + i;
            }
            h.run(lines);
            // Only Admin gets the alerts: the check below shows Bob sees none.
            h.await("[Admin] [Stress] Bob command spam: ");
            h.await("[Admin] [Stress] Bob chat spam: ");
            assertFalse(h.saw("[Bob] [Stress]"));
        }
    }

    @Test
    void trustFollowsActionsAlertsWhenLowAndRewardsWhenHigh() throws Exception {
        // Overrides the trust deltas: each command adds 40, each block placed takes 30.
        try (Harness h = Harness.start(dir, "trust.positiveActions", Map.of("COMMAND_USE", 40, "BLOCK_PLACE", -30))) {
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5", "as Bob /ptime");
            h.await("[CONSOLE] Unknown command: lp user Bob permission set unified.trusted true");
            // Reaching TRUSTED dispatches a LuckPerms command. With no such plugin, the console
            // prints it as unknown, which is how the test sees it.
            assertEquals("TRUSTED", h.plugin().getTrustSystem().getTrustLevel(Bukkit.getOfflinePlayer("Bob").getUniqueId()).name());
            h.run("/warn Bob be nice", "chat Bob damn"); // a punishment and a chat filter violation: -5 each
            // A score of 80 after the two -5 steps means Bob stood at 90 after the /ptime.
            assertEquals(80, h.plugin().getTrustSystem().getTrustScore(Bukkit.getOfflinePlayer("Bob").getUniqueId()));

            // One placement takes 80 to 50, and that loss of TRUSTED makes the plugin unset the
            // permission.
            h.run("place Bob DIRT 1 64 1");
            h.await("[CONSOLE] Unknown command: lp user Bob permission unset unified.trusted");
            // Two more placements would take 50 to 20 and then to -10, yet both the alert and
            // /getinfo show 0.
            h.run("place Bob DIRT 1 65 1", "place Bob DIRT 1 66 1");
            h.await("[Admin] [Trust] Player Bob has very low trust (0)");
            h.run("/getinfo Bob");
            h.await("Trust: 0 Untrusted");

            // Carol holds the permission without having earned it here, and the warning still
            // makes the plugin revoke it.
            h.run("join Carol 10.0.0.6", "perm Carol unified.trusted", "/warn Carol spam"); // granted before a restart
            h.await("[CONSOLE] Unknown command: lp user Carol permission unset unified.trusted");
        }
    }

    @Test
    void loggingListenerWritesFileAndStorageAndLoggerReadsBack() throws Exception {
        // Carol is on the logging whitelist, so her chat is left out of the log.
        try (Harness h = Harness.start(dir, "logging.whitelist.players", List.of("Carol"))) {
            h.run("join Bob 10.0.0.5", "join Carol 10.0.0.6", "chat Bob hello there", "as Bob /ptime",
                "as Bob /login hunter2", "chat Carol not logged", "quit Bob", "sleep 1.2");
            // Log files are named by the current date as yyyy-MM-dd.
            File log = new File(h.dataFolder(), "logs/security-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
            Harness.eventually(() -> log.exists() && read(log).contains("QUIT"), "log file not written");
            String text = read(log);
            assertTrue(text.contains("[CONNECTION] Bob - JOIN: 10.0.0.5") && text.contains("[CHAT] Bob - CHAT: hello there")
                && text.contains("[COMMAND] Bob - COMMAND: /ptime"), text);
            assertFalse(text.contains("hunter2") || text.contains("not logged"), text);

            h.run("/logger player Bob 10");
            // The four entries are Bob's JOIN, CHAT, the /ptime COMMAND and QUIT. The /login is
            // not among them.
            h.await("=== Latest logs of Bob (4) ===");
            h.await("Bob QUIT: "); // the lines come one by one on the server thread
            h.await("Bob CHAT: hello there");
            h.run("/logger recent 5");
            h.await("=== Logs of the last 5 minutes");
            // A negative count and a bare /logger both give usage, hence 2. The word "soon" is
            // rejected as not a number.
            h.run("/logger player Nobody", "/logger recent soon", "/logger", "/logger player Bob -5");
            assertTrue(h.saw("Player not found: Nobody") && h.saw("Not a number: soon"));
            assertEquals(2, h.output().stream().filter(line -> line.contains("Usage: /logger")).count());

            File old = new File(log.getParentFile(), "security-2000-01-01.log");
            Files.writeString(old.toPath(), "old");
            // The old file's modification time is set 30 days back, past the 7-day retention
            // passed to LogRotationTask, while today's log must survive.
            old.setLastModified(System.currentTimeMillis() - 30L * 86400000L);
            new LogRotationTask(h.plugin(), 7).run();
            assertFalse(old.exists());
            assertTrue(log.exists());
        }
    }

    /**
     * Returns an empty string on IOException, so the polling check above keeps waiting instead of
     * throwing.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
