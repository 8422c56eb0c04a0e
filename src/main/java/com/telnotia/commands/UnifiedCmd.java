/*
 * Handles the /unified admin command and its tab completion, replying to the sender with
 * colour-coded chat lines. onCommand checks the unified.admin permission, then uses the first
 * argument to pick a status report, a config reload, a two-step player data deletion or the
 * separate help handler. The deletion path keeps pending confirmations in a map keyed by sender
 * and target, runs the deletes through the plugin's async helper and reports back through its sync
 * one.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class UnifiedCmd implements CommandExecutor, TabCompleter {
    
    private final TelnoTiaMgr plugin;
    /**
     * List.of compares by elements, so the two-element list built on the next run finds the
     * timestamp stored by the first.
     */
    private final Map<List<UUID>, Long> forgetConfirmation = new HashMap<>(); // by sender and player named
    /**
     * Stays null until setHelpCmd is called, and the help branch replies with an error in that
     * case.
     */
    private HelpCmd helpCmd;
    
    public UnifiedCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }
    
    public void setHelpCmd(HelpCmd helpCmd) {
        this.helpCmd = helpCmd;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /unified <status|reload|forget|help>");
            return true;
        }
        
        String subCmd = args[0].toLowerCase();
        
        switch (subCmd) {
            case "status":
                return handleStatus(sender);
            case "reload":
                return handleReload(sender);
            case "forget":
                return handleForget(sender, args);
            case "help":
                if (helpCmd != null) {
                    // Drops the leading help word so the help handler sees only its own arguments,
                    // e.g. /unified help 2 passes ["2"].
                    String[] helpArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
                    return helpCmd.onCommand(sender, command, label, helpArgs);
                }
                sender.sendMessage("§cHelp system not available.");
                return true;
            default:
                sender.sendMessage("§cUnknown subcommand. Use: status, reload, forget, help");
                return true;
        }
    }
    
    private boolean handleStatus(CommandSender sender) {
        sender.sendMessage("§6§l=== TelnoTiaMgr Status ===");
        sender.sendMessage("§7Version: §f" + plugin.getDescription().getVersion());
        sender.sendMessage("§7Uptime: §f" + formatUptime(plugin.getUptime()));
        sender.sendMessage("§7Storage: §f" + plugin.getStorageType());
        
        try {
            // Reads the TPS by reflection: the server's getServer method, then a recentTps field
            // on its result. Any missing method, missing field or failed cast ends in the catch
            // and prints Unavailable. Only the first array element is shown, to two decimals.
            Object server = Bukkit.getServer();
            Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
            double[] recentTps = (double[]) minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            sender.sendMessage("§7TPS: §f" + String.format("%.2f", recentTps[0]));
        } catch (Exception e) {
            sender.sendMessage("§7TPS: §fUnavailable");
        }
        
        // Both figures are truncated to whole mebibytes before subtracting, e.g. 2048.9 total and
        // 512.4 free give 2048 - 512 = 1536.
        long freeMemory = Runtime.getRuntime().freeMemory() / 1048576L;
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
        long usedMemory = totalMemory - freeMemory;
        sender.sendMessage("§7Memory: §f" + usedMemory + "MB / " + totalMemory + "MB");
        
        // A subsystem gets a line only when the plugin returns a non-null manager for it; absent
        // ones are left out rather than shown as disabled.
        if (plugin.getIPTracker() != null) {
            sender.sendMessage("§7IP Tracking: §aEnabled");
        }
        if (plugin.getAltDetector() != null) {
            sender.sendMessage("§7Alt Detection: §aEnabled");
        }
        if (plugin.getPunishmentManager() != null) {
            int activeBans = plugin.getPunishmentManager().getAllActiveBans().size();
            sender.sendMessage("§7Active Bans: §f" + activeBans);
        }
        if (plugin.getStaffModeManager() != null) {
            int staffOnline = plugin.getStaffModeManager().getStaffModeUsers().size();
            sender.sendMessage("§7Staff Mode Users: §f" + staffOnline);
        }
        
        return true;
    }
    
    private boolean handleReload(CommandSender sender) {
        sender.sendMessage("§eReloading configuration...");
        
        try {
            plugin.reload();
            sender.sendMessage("§aConfiguration reloaded successfully.");
        } catch (Exception e) {
            sender.sendMessage("§cFailed to reload configuration: " + e.getMessage());
            plugin.getLogger().warning("Failed to reload: " + e.getMessage());
        }
        
        return true;
    }
    
    private boolean handleForget(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /unified forget <player>");
            return true;
        }
        
        String targetName = args[1];
        // Bukkit returns an OfflinePlayer even for names it has never seen, so the next check is
        // what rejects unknown names.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§cPlayer not found: §f" + targetName);
            return true;
        }
        
        // Non-player senders (console) share one fixed key so they can confirm too
        UUID senderUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0L, 0L);
        List<UUID> pending = List.of(senderUuid, target.getUniqueId());
        if (senderUuid != null && forgetConfirmation.containsKey(pending)) {
            long lastConfirm = forgetConfirmation.get(pending);
            // A second run within 10000 ms of the first confirms. An older entry falls through to
            // the put below, which overwrites its timestamp and restarts the window, e.g. runs at
            // 0 s and 7 s delete, while runs at 0 s and 12 s only warn again.
            if (System.currentTimeMillis() - lastConfirm < 10000) {
                // Removing the entry first means a third run starts a new warning instead of
                // deleting again.
                forgetConfirmation.remove(pending);
                sender.sendMessage("§eDeleting all data for §f" + target.getName() + "§e...");
                
                // Deletes run off the main thread. Subsystems whose manager is null are skipped,
                // and the punishment manager only has its cache cleared for this player.
                plugin.getAsyncUtil().runAsync(() -> {
                    try {
                        if (plugin.getIPTracker() != null) {
                            plugin.getIPTracker().deletePlayerData(target.getUniqueId());
                        }
                        if (plugin.getPlaytimeTracker() != null) {
                            plugin.getPlaytimeTracker().deletePlayerData(target.getUniqueId());
                        }
                        if (plugin.getPunishmentManager() != null) {
                            plugin.getPunishmentManager().clearCache(target.getUniqueId());
                        }
                        
                        // Replies go through runSync so the sender is messaged on the main thread;
                        // an exception from any delete skips the rest and reports its message.
                        plugin.getAsyncUtil().runSync(() -> {
                            sender.sendMessage("§aSuccessfully deleted all data for player: §f" + target.getName());
                        });
                    } catch (Exception e) {
                        plugin.getAsyncUtil().runSync(() -> {
                            sender.sendMessage("§cFailed to delete player data: §f" + e.getMessage());
                        });
                    }
                });
                
                return true;
            }
        }
        
        if (senderUuid != null) {
            forgetConfirmation.put(pending, System.currentTimeMillis());
        }
        sender.sendMessage("§c§lWARNING: §cThis will permanently delete all data for §f" + target.getName());
        sender.sendMessage("§cRun the command again within 10 seconds to confirm.");
        
        return true;
    }
    
    private String formatUptime(long millis) {
        // Hours and minutes are taken modulo 24 and 60, so each shows only its remainder, e.g.
        // 90,061,000 ms gives 1d 1h 1m. Seconds are dropped, so anything under a minute shows 0m.
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Offers each subcommand whose name starts with the lower-cased typed text, so matching
        // ignores case and an empty argument matches all four.
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("status", "reload", "forget", "help");
            String input = args[0].toLowerCase();
            for (String subCmd : subCommands) {
                if (subCmd.startsWith(input)) {
                    completions.add(subCmd);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("forget")) {
            // Returning null lets Bukkit fall back to its default completion of online player
            // names for the forget target.
            return null;
        }
        
        return completions;
    }
}
