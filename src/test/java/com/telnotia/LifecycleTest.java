/*
 * Checks the plug-in's start-up and shutdown, its status, reload, forget and help commands, the
 * /tps report, the debug profiler, and the timed auto-save and metric sampling. Two tests call
 * close themselves rather than using try-with-resources, because they read files or the database
 * after the server has stopped. Closing also fails the test on error lines in the output. Stored
 * data is checked straight from disk, from the local JSON files or, with SQLITE storage, from
 * unified.db through JDBC.
 */
package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnotia.debug.DebugProfiler;
import com.telnotia.debug.ProfilerReport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 (enable/disable), 25 (/tps), 26 (/servg), 27 (profiler) and 28 (auto-save). */
class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void enableRegistersEverythingAndDisableSavesAndCloses() throws Exception {
        // Closed partway through the test so that the files written on disable can be read
        // afterwards.
        Harness h = Harness.start(dir);
        assertTrue(h.saw("Server Guardian v1.0.0 enabled successfully."));
        // Each command registration logs one line, so 22 lines means every expected command was
        // registered.
        assertEquals(22, h.output().stream().filter(line -> line.contains("Registered command: /")).count());
        assertFalse(h.saw("Failed to register command"));
        // The config files and data folders that enabling must create, each checked by path.
        for (String file : new String[] {"config.yml", "lang/english.yml", "webhook-config.yml", "data/ip/playerdata", "data/snapshots"}) {
            assertTrue(new File(h.dataFolder(), file).exists(), file);
        }

        // Alice's join and quit give the IP tracker data for the disable save to write.
        h.run("join Alice 10.0.0.5", "quit Alice");
        // After close, saw() still reads from the mark set by the last run, so the shutdown
        // messages are included.
        h.close();
        assertTrue(h.saw("Saving all data before shutdown..."));
        assertTrue(h.saw("Server Guardian disabled."));
        String saved = Files.readString(new File(h.dataFolder(), "data/player_ip_data.json").toPath());
        assertTrue(saved.contains("\"Alice\"") && saved.contains("10.0.0.5"), saved);

        // onEnable throwing on a bad setting: the host logs it, leaves the plug-in disabled and keeps running
        try (Harness bad = Harness.start(dir.resolve("bad"), "performance.threadPoolSize", 0)) {
            assertTrue(bad.saw("Error occurred while enabling TelnoTiaMgr v1.0.0") && !bad.plugin().isEnabled());
            // A join still succeeds with the plug-in disabled, showing the host kept running.
            bad.run("join Bob 10.0.0.6");
            bad.await("Bob joined the game");
        }
    }

    @Test
    void savesMadeWhileDisablingStillReachStorageBeforeItCloses() throws Exception {
        // SQLite storage lets the saved session be read back from unified.db after close.
        Harness h = Harness.start(dir, "storage.type", "SQLITE");
        // The 1.1 s sleep lets Alice's session reach at least 1000 ms, the bound checked below.
        h.run("join Alice 10.0.0.5", "sleep 1.1");
        h.close(); // Alice is still online: only the save on disable stores her running session
        // The database is opened only after close. The row shows the playtime only if the disable
        // save reached storage before it closed.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(h.dataFolder(), "unified.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT total_playtime FROM playtime_data")) {
            assertTrue(rs.next() && rs.getLong(1) >= 1000, "running session not saved on disable");
        }
    }

    @Test
    void servgStatusReloadForgetAndHelp() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Bob is not opped, so his /servg status is refused.
            h.run("join Alice 10.0.0.5", "join Bob 10.0.0.6", "as Bob /servg status");
            h.await("[Bob] You don't have permission");

            // Asked for under the /unified label. A fresh server shows LOCAL storage, TPS 20 and
            // no active bans.
            h.run("/unified status");
            h.await("=== TelnoTiaMgr Status ===");
            assertTrue(h.saw("Storage: LOCAL") && h.saw("TPS: 20") && h.saw("Active Bans: 0"), String.join("\n", h.output()));

            h.run("/servg reload");
            h.await("Configuration reloaded successfully.");

            h.run("/servg help");
            h.await("/getinfo - Everything known of a player");
            assertTrue(h.saw("/tps - Server performance report"));

            h.run("/servg forget Nobody");
            h.await("Player not found: Nobody");
            // Two prompts appear and Bob's data survives, because the first request named Alice,
            // so the one for Bob starts a new request instead of confirming.
            h.run("/servg forget Alice", "/servg forget Bob"); // naming another player asks again
            assertEquals(2, h.output().stream().filter(line -> line.contains("Run the command again within 10 seconds")).count());
            assertTrue(h.plugin().getIPTracker().getPlayerData("Bob") != null);
            // Naming the same player again within the window confirms the forget and removes Bob's
            // tracked data.
            h.run("/servg forget Bob");
            h.await("Successfully deleted all data for player: Bob");
            assertEquals(null, h.plugin().getIPTracker().getPlayerData("Bob"));

            h.run("/servg nonsense");
            h.await("Unknown subcommand");
        }
    }

    @Test
    void tpsShowsThePerformanceReport() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Alice is opped so she may run /tps, and 1.5 s of sleep gives the monitor samples so
            // the averages are not zero.
            h.run("join Alice 10.0.0.5", "op Alice", "sleep 1.5", "as Alice /tps");
            h.await("=== Server Performance ===");
            // Colour codes are stripped from the expected text the same way output() strips them.
            assertTrue(h.saw("[Alice] §7TPS: §a20.00".replaceAll("§.", "")), String.join("\n", h.output()));
            String averages = h.await("Average: 1m");
            assertFalse(averages.contains(" 0.00"), averages);
            h.server().getServer().recentTps[0] = 10.0; // a lag: the averages take the newest samples
            // The 1.1 s wait lets at least one sample of 10.0 be taken before the one-minute
            // average is read.
            Thread.sleep(1100);
            assertTrue(h.plugin().getPerformanceMonitor().getAverageTPS(1) < 15.0);
            // These lines come from the earlier /tps run, since output() reads from the last run's
            // mark.
            assertTrue(h.saw("Players: 1/20") && h.saw("Worlds: 1") && h.saw("Memory: ") && h.saw("Threads: "));
            h.run("join Bob 10.0.0.6", "as Bob /tps");
            h.await("[Bob] You don't have permission");
        }
    }

    @Test
    void debugProfilerReportsTimingsAndCounters() throws Exception {
        try (Harness h = Harness.start(dir, "debug.enabled", true)) {
            // The profiler is driven directly here rather than through commands.
            DebugProfiler profiler = h.plugin().getDebugProfiler();
            profiler.startTiming("lookup");
            Thread.sleep(5);
            profiler.stopTiming("lookup");
            profiler.increment("joins");
            profiler.increment("joins");
            profiler.recordMemory("heap");
            ProfilerReport report = profiler.generateReport();
            // recordMemory("heap") stores its value under "heap_memory", which must be positive
            // and no more than the report's max memory.
            assertTrue(report.getMetrics().get("heap_memory") > 0 && report.getMetrics().get("heap_memory") <= report.getMaxMemory());
            // Timings are in nanoseconds, so the 5 ms sleep must give at least 5,000,000.
            assertTrue(report.getMetrics().get("lookup") >= 5_000_000L);
            // Two increments of the same key give a counter of exactly 2.
            assertEquals(2L, report.getCounters().get("joins"));
            assertTrue(report.getUsedMemory() > 0 && report.getThreadCount() > 0);
        }
    }

    @Test
    void autoSaveAndMetricsRunOnTheirIntervals() throws Exception {
        // Both intervals are set to 1 s so that a 2.5 s sleep covers at least two saves and two
        // samples.
        try (Harness h = Harness.start(dir, "storage.local.saveIntervalSecs", 1, "logging.metrics.samplingIntervalSecs", 1)) {
            h.run("join Alice 10.0.0.5", "sleep 2.5");
            String saved = Files.readString(new File(h.dataFolder(), "data/playtime_data.json").toPath());
            // The regex needs a digit from 1 to 9 after totalPlaytime, so a saved value of 0
            // fails; (?s) lets .* span the file's lines.
            assertTrue(saved.matches("(?s).*\"totalPlaytime\": [1-9].*"), saved);
            // The range 0 to Long.MAX_VALUE reads every log entry; metric sampling writes entries
            // with the action METRIC.
            assertTrue(h.plugin().getStorageProvider().loadLogEntries(0, Long.MAX_VALUE).stream()
                .anyMatch(entry -> entry.getAction().equals("METRIC") && entry.getDetails().startsWith("TPS: ")));
        }
    }
}
