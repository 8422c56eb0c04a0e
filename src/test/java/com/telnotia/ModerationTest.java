/*
 * Drives the moderation commands, the mute and freeze checks, playtime tracking and the chat
 * filter through a scripted Harness, then checks the printed output. Every test starts a Harness
 * on the JUnit temp directory in try-with-resources, so the server closes even when an assertion
 * fails. run queues lines: player actions like join, chat and move, console commands starting with
 * "/", "as <player>" commands, and sleeps. await waits for a line containing the given text, and
 * saw asks whether such a line has been printed yet. Settings go to start as key and value pairs
 * after the directory.
 */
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
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 (playtime), 10 (moderation), 14 (chat filter) and 23 (freeze). */
class ModerationTest {

    @TempDir
    Path dir;

    @Test
    void banRefusesTheNextJoinUntilUnbannedAndDiscordIsTold() throws Exception {
        // The HttpServer handler adds to this list on its own thread while the test thread reads
        // it, so the list must be thread-safe.
        List<String> posted = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default, so parallel
        // runs don't collide on a fixed port.
        HttpServer discord = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        discord.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body, which is all a webhook caller
            // needs before the exchange is closed.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        // The real port is read back after binding. The "/hook" path still reaches the handler
        // because the "/" context matches every path.
        String url = "http://127.0.0.1:" + discord.getAddress().getPort() + "/hook";
        // Routes the "bans" webhook to the local server, so each Discord post the plugin makes
        // lands in posted.
        try (Harness h = Harness.start(dir, "discord.enabled", true, "discord.webhooks", Map.of("bans", url))) {
            // Bob is online when banned, so the ban shows up as a kick first and as a refused join
            // on his next attempt.
            h.run("join Bob 10.0.0.5", "/ban Bob griefing");
            h.await("Bob was kicked: You are banned from this server!");
            assertTrue(h.saw("Reason: griefing") && h.saw("Banned by: CONSOLE"));
            h.run("join Bob 10.0.0.5");
            h.await("Bob was refused: You are banned from this server!");
            h.run("/banlist");
            h.await("Bob - griefing (by CONSOLE, permanent)");

            // The first unban lets Bob join again. The second unban finds no ban and must post
            // nothing, which the count of exactly 2 below checks.
            h.run("/unban Bob", "join Bob 10.0.0.5");
            h.await("Bob joined the game");
            h.run("/unban Bob");
            h.await("Bob is not banned.");
            // The posts can arrive after the commands finish, so the count is polled rather than
            // asserted at once.
            Harness.eventually(() -> posted.size() == 2, "discord got " + posted);
            assertTrue(posted.get(0).contains("Player Banned") && posted.get(0).contains("griefing"), posted.get(0));
            assertTrue(posted.get(1).contains("Player Unbanned"), posted.get(1));

            // Covers bad input: no arguments, an unknown player for both /ban and /kick, /warn
            // without a reason, and a non-op player calling /ban.
            h.run("/ban", "/ban Nobody", "/kick Nobody", "/warn Bob", "as Bob /ban Alice");
            assertTrue(h.saw("Usage: /ban <player> [reason]") && h.saw("Usage: /warn <player> <reason>"));
            // Exactly two matches come from "/ban Nobody" and "/kick Nobody".
            assertEquals(2, h.output().stream().filter(line -> line.contains("Player not found: Nobody")).count());
            assertTrue(h.saw("[Bob] You don't have permission"));
        } finally {
            // stop(0) shuts down at once without waiting for open exchanges. Because it sits in
            // finally, the port is released even after a failed assertion.
            discord.stop(0);
        }
    }

    @Test
    void tempbanExpiresAndBadDurationsAreRefused() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Bob joins and quits first, so he is a known offline player when the tempban names
            // him.
            h.run("join Bob 10.0.0.5", "quit Bob", "/tempban Bob 1s cooling off", "join Bob 10.0.0.5");
            h.await("Bob was refused: You are banned from this server!");
            // A "1s" duration is shown as "1 second", in the singular.
            assertTrue(h.saw("Banned Bob for 1 second: cooling off"));
            // Sleeping 1.1 s outlasts the 1 s ban, so the ban list is empty and the join goes
            // through.
            h.run("sleep 1.1", "/banlist", "join Bob 10.0.0.5");
            h.await("Bob joined the game");
            assertTrue(h.saw("Active Bans (0)"), String.join("\n", h.output()));

            // "soon" fails duration parsing, and a missing duration gives the usage text instead.
            h.run("/tempban Bob soon", "/tempban Bob");
            assertTrue(h.saw("Invalid duration: soon") && h.saw("Usage: /tempban <player> <duration> [reason]"));
        }
    }

    @Test
    void mutedChatIsCancelledWithReasonAndTimeLeft() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Alice is there to show whether Bob's chat reaches other players.
            h.run("join Bob 10.0.0.5", "join Alice 10.0.0.6", "/mute Bob 1h spamming", "chat Bob hello");
            h.await("(chat from Bob was cancelled)");
            // A 1h mute is expected to show "59 minutes", so the time left is shown below a full
            // hour once any time has passed.
            assertTrue(h.saw("[Bob] You are muted!") && h.saw("[Bob] Reason: spamming") && h.saw("[Bob] Expires in: 59 minutes"),
                String.join("\n", h.output()));
            assertFalse(h.saw("[Alice] <Bob> hello"));

            h.run("/unmute Bob", "chat Bob hello again");
            h.await("[Alice] <Bob> hello again");
            // With no duration and no reason, /mute is permanent with the reason "Chat violation",
            // as the console line checked below shows.
            h.run("/mute Bob", "chat Bob hi");
            h.await("[Bob] Duration: Permanent");
            assertTrue(h.saw("Muted Bob (Permanent): Chat violation"));
        }
    }

    @Test
    void historyListsNewestFirstAndIsNotStale() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.run("join Bob 10.0.0.5", "/history Bob");
            h.await("=== History of Bob (0) ===");
            // The 0.05 s pauses give the three records distinct times, so newest-first order can
            // be checked.
            h.run("/warn Bob first warning", "sleep 0.05", "/warn Bob second warning", "sleep 0.05", "/kick Bob bye", "sleep 0.3");
            h.run("/history Bob");
            // A count of 3 shows the history includes the records just written, not an earlier
            // read.
            h.await("=== History of Bob (3) ===");
            List<String> out = h.output();
            // These are positions in the output list. Newest first means the kick line comes
            // before the second warning, which comes before the first.
            int kick = indexOf(out, "KICK bye"), second = indexOf(out, "WARN second warning"), first = indexOf(out, "WARN first warning");
            assertTrue(kick < second && second < first && first >= 0, String.join("\n", out));
        }
    }

    /**
     * Returns the index of the first line that contains the text (a substring match, not
     * equality), or -1 when no line does.
     */
    private static int indexOf(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void freezeStopsMovementAndLoggingOutBans() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Admin is opped so the freeze runs as a player who has permission. The move attempt
            // must then be blocked.
            h.run("join Admin 192.0.2.1", "op Admin", "join Bob 10.0.0.5", "as Admin /freeze Bob", "move Bob 5 64 5");
            h.await("Bob could not move");
            assertTrue(h.saw("[Bob] [!] You have been frozen by staff!") && h.saw("[Admin] Froze Bob"));

            // /freeze toggles, so a second call unfreezes Bob and his move goes through.
            h.run("as Admin /freeze Bob", "move Bob 5 64 5");
            h.await("Bob moved to 5.0 64.0 5.0");
            // Bob quits while frozen, which bans him, so his rejoin is refused.
            h.run("as Admin /freeze Bob", "quit Bob", "join Bob 10.0.0.5");
            h.await("Bob was refused: You are banned from this server!");
            assertTrue(h.saw("Reason: Logged out while frozen"), String.join("\n", h.output()));

            // The console is refused as a non-player, a missing target gives usage, and an unknown
            // target gives "Player not found".
            h.run("/freeze Admin", "as Admin /freeze", "as Admin /freeze Nobody");
            assertTrue(h.saw("This command can only be used by players!") && h.saw("Usage: /freeze <player>")
                && h.saw("Player not found: Nobody"));
        }
    }

    @Test
    void playtimeCountsSessions() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // Sleeping 1.1 s gives Alice at least one whole second, shown as "1s".
            h.run("join Alice 10.0.0.5", "join Bob 10.0.0.6", "sleep 1.1", "as Alice /ptime");
            h.await("[Alice] Your playtime: 1s");
            // Alice's time stops at 1s when she quits. Bob keeps counting for about 2.1 s, so he
            // ranks first.
            h.run("quit Alice", "sleep 1", "/ptime top"); // Bob's running session counts
            h.await("1. Bob - ");
            assertTrue(h.saw("2. Alice - 1s"));
            h.run("/ptime Alice");
            h.await("Playtime of Alice: 1s");
            // Bob is not an op, so viewing someone else's playtime is refused.
            h.run("as Bob /ptime Alice", "/ptime Nobody", "/ptime");
            assertTrue(h.saw("[Bob] You don't have permission to view other players' playtime!"));
            assertTrue(h.saw("Player not found: Nobody") && h.saw("Usage: /ptime <player|top>"));

            h.restart(); // Bob was online when it stopped: while he stays away, his time stays
            h.run("/ptime Bob");
            // await returns the matching line. Comparing the two lines shows Bob's total does not
            // grow while he stays offline after the restart.
            String before = h.await("Playtime of Bob: ");
            h.run("sleep 1.1", "/ptime Bob");
            assertEquals(before, h.await("Playtime of Bob: "));
        }
        // A separate folder keeps this server's data apart from the first one. Playtime must still
        // count with IP tracking off.
        try (Harness h = Harness.start(dir.resolve("untracked"), "features.ipTracking", false)) { // joins without IP tracking
            h.run("join Alice 10.0.0.5", "sleep 1.1", "as Alice /ptime");
            h.await("[Alice] Your playtime: 1s");
        }
    }

    @Test
    void builtInFilterRulesWarnBlockAndMuteAfterRepeatedViolations() throws Exception {
        // With a threshold of 3, the "damn" warning, the IP address and the repeated letters are
        // three violations, and the third triggers a 1-hour mute.
        try (Harness h = Harness.start(dir, "chatFilter.violationThreshold", 3)) {
            h.run("join Alice 10.0.0.6", "join Bob 10.0.0.5", "chat Bob the class password", "chat Bob damn it");
            h.await("[Alice] <Bob> damn it");
            // A count of one means "the class password" drew no warning, while "damn it" was
            // warned about and still delivered to Alice.
            assertEquals(1, h.output().stream().filter(line -> line.contains("[Bob] Please watch your language!")).count());
            h.run("chat Bob join 10.1.2.3 now");
            h.await("(chat from Bob was cancelled)");
            assertTrue(h.saw("[Bob] Do not share IP addresses!"));

            h.run("chat Bob aaaaaaaaa");
            h.await("[Bob] You have been muted.");
            assertTrue(h.saw("Muted Bob (1 hour): Repeated chat violations"), String.join("\n", h.output()));
            h.run("chat Bob hello");
            h.await("[Bob] You are muted!");
        }
    }

    @Test
    void configuredRulesReplaceLogMuteAndTempbanAtTheThreshold() throws Exception {
        // Maps each rule name to a regex pattern, an action and an optional player message. The
        // scam pattern allows any whitespace between the two words.
        Map<String, Object> rules = Map.of(
            "censor", Map.of("pattern", "badword", "action", "REPLACE"),
            "watch", Map.of("pattern", "secret", "action", "LOG"),
            "scam", Map.of("pattern", "free\\s+diamonds", "action", "MUTE", "message", "No scams!"));
        // With a threshold of 4 and TEMPBAN, the fourth filtered message (censor, watch, scam,
        // censor) bans Bob.
        try (Harness h = Harness.start(dir, "chatFilter.rules", rules, "chatFilter.violationThreshold", 4,
                "chatFilter.thresholdAction", "TEMPBAN")) {
            h.run("join Alice 10.0.0.6", "join Bob 10.0.0.5", "chat Bob a badword here");
            // The REPLACE action delivers the message with the match masked as "***".
            h.await("[Alice] <Bob> a *** here");
            h.run("chat Bob my secret plan");
            h.await("[Alice] <Bob> my secret plan");
            // The time range 0 to Long.MAX_VALUE covers every stored entry. The LOG rule lets the
            // chat through but stores the text tagged with the rule name.
            Harness.eventually(() -> h.plugin().getStorageProvider().loadLogEntries(0, Long.MAX_VALUE).stream()
                .anyMatch(e -> "my secret plan | FILTERED:watch".equals(e.getDetails())), "LOG rule entry not stored");

            h.run("chat Bob free diamonds here");
            // The MUTE action mutes for 5 minutes and sends the rule's own message "No scams!" to
            // Bob.
            h.await("Muted Bob (5 minutes): Chat filter violation");
            assertTrue(h.saw("[Bob] No scams!") && h.saw("(chat from Bob was cancelled)"), String.join("\n", h.output()));

            // Bob is unmuted first so his next line reaches the filter instead of being cancelled
            // as muted chat.
            h.run("/unmute Bob", "chat Bob another badword");
            h.await("Bob was kicked: You are banned from this server!");
            assertTrue(h.saw("Banned Bob for 1 hour: Chat violations"), String.join("\n", h.output()));
        }
    }
}
