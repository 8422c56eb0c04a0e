/*
 * Runs one scripted session per storage backend, restarts the server on the same folder and checks
 * that each kind of stored data is read back. The MySQL case drops its tables first, so each run
 * starts empty. The other two tests point MySQL at port 1 so the connection fails: by default the
 * plugin falls back to local JSON storage, and with storage.failOnDbError it stays disabled. Those
 * two tests stop the server directly because they do not use try-with-resources.
 */
package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnotia.coreprotect.BlockAction;
import com.telnotia.coreprotect.BlockLogEntry;
import com.telnotia.storage.LocalJsonStorage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 2: each backend keeps what one run wrote for the next; a failing backend falls back to LOCAL. */
class StorageTest {

    static final Object[] MYSQL = {"storage.mysql.host", "127.0.0.1", "storage.mysql.database", "telnotia_test",
        "storage.mysql.user", "telnotia", "storage.mysql.password", "telnotia"};

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"LOCAL", "SQLITE", "MYSQL"})
    void dataWrittenInOneRunIsReadBackInTheNext(String type) throws Exception {
        if (type.equals("MYSQL")) {
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:mysql://127.0.0.1:3306/telnotia_test", "telnotia", "telnotia");
                 Statement statement = connection.createStatement()) {
                for (String table : List.of("player_ip_data", "ip_bans", "alt_detections", "playtime_data",
                        "punishments", "log_entries", "block_logs")) {
                    // Drops every table so rows from an earlier run cannot make the read-back
                    // pass.
                    statement.execute("DROP TABLE IF EXISTS " + table);
                }
            }
        }
        try (Harness h = Harness.start(dir, concat(MYSQL, "storage.type", type))) {
            assertTrue(h.saw("Storage Backend: " + type));
            h.run("join Alice 10.0.0.5", "quit Alice", "join Alice 10.0.1.5", "quit Alice",
                "join Bob 10.0.0.5", "quit Bob", "join Bob 10.0.1.5",
                "chat Bob hello storage", "place Bob STONE 3 64 3",
                "/ipg ban 192.0.2.9 spamming", "/ban Bob griefing", "join Carol 10.0.0.7", "quit Carol",
                "/tempban Carol 1s short", "sleep 1");
            UUID bob = Bukkit.getOfflinePlayer("Bob").getUniqueId();
            // The restart waits until both the block log and the alt detection are stored, so
            // nothing written late is lost.
            Harness.eventually(() -> !h.plugin().getStorageProvider().lookupPlayerBlockLogs(bob, 0).isEmpty()
                && !h.plugin().getStorageProvider().loadAltDetections(bob).isEmpty(), "nothing stored yet");

            h.restart();
            assertTrue(h.saw("Storage Backend: " + type));
            h.run("/ipg lookup Alice");
            // The IP history is expected in the order the addresses were first used.
            h.await("IP History: 10.0.0.5, 10.0.1.5");
            h.run("/ipg banlist");
            h.await("192.0.2.9 - spamming");
            h.run("/ipg alts Bob");
            h.await("Detected alt: Alice");
            h.run("/ptime Bob");
            h.await("Playtime of Bob");
            h.run("join Bob 10.0.1.5");
            h.await("Bob was refused: You are banned from this server!");
            h.run("join Carol 10.0.0.7");
            // Carol's ban expired before the restart, so she may join.
            h.await("Carol joined the game");
            h.run("/history Bob");
            h.await("BAN griefing by CONSOLE (active)");
            h.run("/logger player Bob");
            h.await("Bob CHAT: hello storage");

            List<BlockLogEntry> blocks = h.plugin().getStorageProvider()
                .lookupBlockLogs(new Location(Bukkit.getWorld("world"), 3, 64, 3), 0, 0);
            // The location must hold exactly one record: Bob placing STONE.
            assertEquals(1, blocks.size());
            assertEquals(BlockAction.PLACE, blocks.get(0).getAction());
            assertEquals(Material.STONE, blocks.get(0).getMaterial());
            assertEquals(bob, blocks.get(0).getPlayerUuid());
        }
    }

    @Test
    void unreachableMysqlFallsBackToLocal() throws Exception {
        // Nothing listens on port 1, so the connection fails and storage falls back to local JSON.
        Harness h = Harness.start(dir, "storage.type", "MYSQL", "storage.mysql.host", "127.0.0.1", "storage.mysql.port", 1);
        assertTrue(h.saw("Falling back to local JSON storage..."));
        assertTrue(h.plugin().isEnabled());
        assertTrue(h.plugin().getStorageProvider() instanceof LocalJsonStorage);
        assertTrue(h.saw("Storage Backend: LOCAL"));
        h.run("/servg status");
        h.await("Storage: LOCAL");
        h.server().stop();
    }

    @Test
    void unreachableMysqlRefusesToEnableWhenFailOnDbError() throws Exception {
        // With failOnDbError set, the same failure disables the plugin instead of falling back.
        Harness h = Harness.start(dir, "storage.type", "MYSQL", "storage.mysql.host", "127.0.0.1", "storage.mysql.port", 1,
            "storage.failOnDbError", true);
        assertTrue(h.saw("Failed to initialize storage backend. Plugin disabled."));
        assertFalse(h.plugin().isEnabled());
        h.server().stop();
    }

    /**
     * Builds a new array with the items of first followed by those of second. Neither input is
     * changed.
     */
    static Object[] concat(Object[] first, Object... second) {
        Object[] all = new Object[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
