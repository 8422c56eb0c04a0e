/*
 * Implements /tps. After a permission check it asks the PerformanceMonitor for one
 * PerformanceReport and prints from it the tick rate, the 1, 5 and 15 minute averages, heap use,
 * thread counts, players, worlds and uptime. The monitor also picks the color prefix for each TPS
 * value and for the heap percentage.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.performance.PerformanceMonitor;
import com.telnotia.performance.PerformanceReport;

import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TPSCmd implements CommandExecutor {

    private final TelnoTiaMgr plugin;

    public TPSCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.tps")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        PerformanceMonitor monitor = plugin.getPerformanceMonitor();
        // One report per call, so every printed line comes from the same moment.
        PerformanceReport report = monitor.generateReport();

        sender.sendMessage("§6§l=== Server Performance ===");
        // Each TPS value gets its own color from the monitor and two decimals, so 19.987 prints as
        // 19.99.
        sender.sendMessage("§7TPS: " + monitor.getTPSColor(report.getCurrentTPS()) + String.format("%.2f", report.getCurrentTPS()));
        sender.sendMessage("§7Average: §f1m " + monitor.getTPSColor(report.getAverage1m()) + String.format("%.2f", report.getAverage1m())
            + "§7, 5m " + monitor.getTPSColor(report.getAverage5m()) + String.format("%.2f", report.getAverage5m())
            + "§7, 15m " + monitor.getTPSColor(report.getAverage15m()) + String.format("%.2f", report.getAverage15m()));
        // Heap figures get an MB suffix; the color is chosen from the percentage, not from the raw
        // values.
        sender.sendMessage("§7Memory: " + monitor.getMemoryColor(report.getHeapPercent()) + report.getHeapUsed() + "MB / "
            + report.getHeapMax() + "MB (" + report.getHeapPercent() + "%) §7committed " + report.getHeapCommitted() + "MB");
        sender.sendMessage("§7Threads: §f" + report.getThreadCount() + " §7(daemon " + report.getDaemonThreadCount()
            + ", peak " + report.getPeakThreadCount() + ")");
        sender.sendMessage("§7Players: §f" + report.getOnlinePlayers() + "/" + report.getMaxPlayers());
        sender.sendMessage("§7Worlds: §f" + report.getWorldCount());
        // Uptime is taken as milliseconds. Hours are not wrapped, while minutes and seconds are
        // taken modulo 60, so 3725000 prints as 1h 2m 5s and 90000000 as 25h 0m 0s.
        long uptime = report.getUptime();
        sender.sendMessage("§7Uptime: §f" + TimeUnit.MILLISECONDS.toHours(uptime) + "h "
            + TimeUnit.MILLISECONDS.toMinutes(uptime) % 60 + "m " + TimeUnit.MILLISECONDS.toSeconds(uptime) % 60 + "s");
        return true;
    }
}
