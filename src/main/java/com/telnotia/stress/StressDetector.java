/*
 * Counts packets, commands and chat for each player and for the whole server, then checks those
 * counts against configured limits once per second. Staff who have the alert permission are
 * warned, and offenders can be kicked if the config allows it. Other code feeds the counters
 * through the record methods. A repeating asynchronous task, started by the constructor, runs
 * analyzeStress and then resetCounters, so each check sees only the events since the last run.
 * Each player's record is stored under their UUID and is created at their first event.
 */
package com.telnotia.stress;

import com.telnotia.TelnoTiaMgr;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StressDetector {

    private final TelnoTiaMgr plugin;
    private final Map<UUID, PlayerStressData> playerData;
    private final Map<String, Integer> globalPacketCount;
    private final Map<String, Integer> globalCommandCount;
    private long lastResetTime;
    private int totalPacketsPerSecond;
    private int totalCommandsPerSecond;

    public StressDetector(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.playerData = new ConcurrentHashMap<>();
        this.globalPacketCount = new ConcurrentHashMap<>();
        this.globalCommandCount = new ConcurrentHashMap<>();
        this.lastResetTime = System.currentTimeMillis();
        // Because the task is scheduled here, monitoring starts as soon as the detector is built.
        startMonitoring();
    }

    private void startMonitoring() {
        // A delay and period of 20 ticks mean one run per second at the normal tick rate, which is
        // what makes the counters per-second. Analysis must run before the reset, or every check
        // would read zeros.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            analyzeStress();
            resetCounters();
        }, 20L, 20L);
    }

    public void recordPacket(Player player) {
        // computeIfAbsent creates the player's record at their first event of any kind.
        PlayerStressData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerStressData());
        data.incrementPackets();
        totalPacketsPerSecond++;
    }

    public void recordCommand(Player player, String command) {
        PlayerStressData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerStressData());
        data.incrementCommands();
        // The command text is counted and also added to the player's last-ten list.
        data.addCommand(command);
        totalCommandsPerSecond++;
    }

    /**
     * Chat is counted per player only; there is no server-wide chat total.
     */
    public void recordChat(Player player) {
        PlayerStressData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerStressData());
        data.incrementChat();
    }

    private void analyzeStress() {
        // The limits are read from config on every run, so edits apply from the next second, and
        // the defaults are used when keys are absent. With the defaults, 1001 packets in a second
        // triggers the server-wide alert, while 1000 does not.
        int packetThreshold = plugin.getConfigManager().getConfig().getInt("stress.packetThreshold", 1000);
        int commandThreshold = plugin.getConfigManager().getConfig().getInt("stress.commandThreshold", 50);
        int playerPacketThreshold = plugin.getConfigManager().getConfig().getInt("stress.playerPacketThreshold", 100);
        int playerCommandThreshold = plugin.getConfigManager().getConfig().getInt("stress.playerCommandThreshold", 10);

        if (totalPacketsPerSecond > packetThreshold) {
            alertStaff("§c[Stress] High packet rate detected: " + totalPacketsPerSecond + "/s");
            if (plugin.getLoggerService() != null) {
                plugin.getLoggerService().logSecurity("STRESS_PACKETS", "High packet rate: " + totalPacketsPerSecond);
            }
        }

        if (totalCommandsPerSecond > commandThreshold) {
            alertStaff("§c[Stress] High command rate detected: " + totalCommandsPerSecond + "/s");
            if (plugin.getLoggerService() != null) {
                plugin.getLoggerService().logSecurity("STRESS_COMMANDS", "High command rate: " + totalCommandsPerSecond);
            }
        }

        for (Map.Entry<UUID, PlayerStressData> entry : playerData.entrySet()) {
            PlayerStressData data = entry.getValue();
            Player player = plugin.getServer().getPlayer(entry.getKey());
            
            // Players who are offline are skipped, but their record stays in the map.
            if (player == null) continue;

            if (data.getPacketsPerSecond() > playerPacketThreshold) {
                alertStaff("§c[Stress] " + player.getName() + " high packet rate: " + data.getPacketsPerSecond() + "/s");
                if (plugin.getConfigManager().getConfig().getBoolean("stress.autoKickPacketSpam", false)) {
                    // The kick is scheduled with runTask so it runs on the main server thread
                    // instead of this asynchronous task; the alert is sent right away.
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        player.kickPlayer("§cPacket spam detected"));
                }
            }

            if (data.getCommandsPerSecond() > playerCommandThreshold) {
                alertStaff("§c[Stress] " + player.getName() + " command spam: " + data.getCommandsPerSecond() + "/s");
                if (plugin.getConfigManager().getConfig().getBoolean("stress.autoKickCommandSpam", false)) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.kickPlayer("§cCommand spam detected"));
                }
            }

            // The chat limit is fixed in code rather than read from config: six or more messages
            // in one second trigger an alert.
            if (data.getChatPerSecond() > 5) {
                alertStaff("§c[Stress] " + player.getName() + " chat spam: " + data.getChatPerSecond() + "/s");
            }
        }
    }

    private void resetCounters() {
        totalPacketsPerSecond = 0;
        totalCommandsPerSecond = 0;
        
        for (PlayerStressData data : playerData.values()) {
            data.reset();
        }
        
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Only online players who hold the stress alert permission receive the message; if none are
     * online, nobody gets it.
     */
    private void alertStaff(String message) {
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("unified.stress.alerts"))
            .forEach(p -> p.sendMessage(message));
    }

    public PlayerStressData getPlayerData(UUID uuid) {
        return playerData.get(uuid);
    }

    /**
     * Any caller between resets sees the count for the second so far, which is zero right after a
     * reset.
     */
    public int getTotalPacketsPerSecond() {
        return totalPacketsPerSecond;
    }

    public int getTotalCommandsPerSecond() {
        return totalCommandsPerSecond;
    }
}
