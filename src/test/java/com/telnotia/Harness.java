package com.telnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.LookupServer;
import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in, as its plugin.yml says, in a folder of the test's, with config.yml
 * settings changed as the test asks and the GeoIP and VPN lookups pointed at the stand-in lookup server.
 */
final class Harness implements AutoCloseable {
    /**
     * One lookup server for the whole test run, started on the first start() on a free port (0)
     * and shared by every harness.
     */
    static LookupServer lookup;
    static int lookupPort;

    private final File root;
    private final Object[] settings;
    private StandInServer server;
    /**
     * Index into the server output where the current run began; output(), saw() and await() see
     * only lines from here on.
     */
    private int mark;

    private Harness(File root, Object[] settings) {
        this.root = root;
        this.settings = settings;
    }

    /** Settings as path, value pairs. */
    static Harness start(Path dir, Object... settings) throws Exception {
        if (lookup == null) {
            lookup = new LookupServer(LookupServer.bundledRanges());
            lookupPort = lookup.start(0);
        }
        Harness harness = new Harness(dir.toFile(), settings);
        harness.writeConfig();
        harness.boot();
        return harness;
    }

    private void writeConfig() throws Exception {
        // Starts from the plug-in's bundled config.yml on the test classpath.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
            getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        // Set before the test's own settings, so a test can still override the provider URLs or
        // the cooldown.
        config.set("geoip.providerUrl", "http://127.0.0.1:" + lookupPort + "/json/{ip}");
        config.set("vpn.providerUrl", "http://127.0.0.1:" + lookupPort + "/v2/{ip}?vpn=1");
        // No wait between GeoIP lookups unless a test asks for one.
        config.set("geoip.cooldownMs", 0);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Written before boot so the plug-in reads it on enable.
        config.save(new File(root, "plugins/TelnoTiaMgr/config.yml"));
    }

    private void boot() throws Exception {
        server = new StandInServer(root);
        // Run with -Decho=true to print the server output.
        server.setEcho(Boolean.getBoolean("echo"));
        server.start();
        // A new server starts with empty output, so after a restart the whole of it is visible.
        mark = 0;
        Thread.sleep(300); // the modules load their stored data off the server thread
    }

    /** Stops and starts the server again on the same folder. */
    void restart() throws Exception {
        stopAndCheck();
        boot();
    }

    TelnoTiaMgr plugin() { return (TelnoTiaMgr) server.getPlugin(); }

    StandInServer server() { return server; }

    File dataFolder() { return new File(root, "plugins/TelnoTiaMgr"); }

    /** Runs console lines; what they print is looked for from here on. */
    void run(String... lines) {
        // Taken before the lines run, so output from all of them is seen and earlier runs' output
        // is not.
        mark = server.getOutput().size();
        for (String line : lines) {
            server.console(line);
        }
    }

    /** The output since the last run, without colour codes. */
    List<String> output() {
        List<String> all = server.getOutput();
        // Math.min keeps subList in range if the output is shorter than the mark.
        return all.subList(Math.min(mark, all.size()), all.size()).stream()
            .map(line -> line.replaceAll("§.", "")).collect(Collectors.toList());
    }

    boolean saw(String text) {
        return output().stream().anyMatch(line -> line.contains(text));
    }

    /** Waits up to 5 s for a line with the text since the last run, and gives it. */
    String await(String text) {
        eventually(() -> saw(text), "no line with: " + text + "\n" + String.join("\n", output()));
        // Gives the first matching line since the mark, not the newest.
        return output().stream().filter(line -> line.contains(text)).findFirst().orElseThrow();
    }

    static void eventually(BooleanSupplier condition, String message) {
        // Polls every 25 ms and fails once 5 s have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(message);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Scans this server's whole output, not just since the mark, so an error line from any point
     * fails the test. Called by restart too, so each boot is checked.
     */
    private void stopAndCheck() {
        server.stop();
        List<String> failures = server.getOutput().stream()
            .filter(line -> line.contains("Could not pass event") || line.contains("internal error")
                || line.contains("Async task failed") || line.contains("Failed to "))
            .collect(Collectors.toList());
        assertEquals(List.of(), failures, "errors in the server output");
    }

    @Override
    public void close() {
        stopAndCheck();
    }
}
