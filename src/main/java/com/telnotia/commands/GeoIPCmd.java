/*
 * Resolves a player name or a dotted address to an IP, then asks the GeoIP service for it
 * asynchronously. A lookup line is printed at once, and the country, region, city and ISP follow
 * when the callback arrives. An online player's name wins over reading the argument as an address,
 * and anything that is neither gets a not-found or usage reply depending on its shape.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GeoIPCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;

    public GeoIPCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("unified.geoip")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage("§cUsage: /geoip <player|ip>");
            return true;
        }

        String ip = args[0];
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null) {
            ip = target.getAddress().getAddress().getHostAddress();
        } else if (!ip.matches(IPDynamicCmd.IP_PATTERN)) {
            // A string of 1 to 16 word characters, such as Steve_1, reads as a player name and
            // gets not-found, while something like 10.0.0 or a-b gets the usage line.
            if (ip.matches("\\w{1,16}")) {
                sender.sendMessage("§cPlayer not found: §f" + args[0]);
            } else {
                sender.sendMessage("§cUsage: /geoip <player|ip>");
            }
            return true;
        }

        // Copied into a final local because ip is reassigned above and the callback lambda can
        // only capture an effectively final value.
        String address = ip;
        sender.sendMessage("§7Looking up §f" + address + "§7...");
        plugin.getGeoIPService().lookupAsync(address, result -> {
            if (result == null) {
                sender.sendMessage("§cNo GeoIP data for §f" + address);
                return;
            }
            // The header repeats the raw argument, so a name lookup shows the name here while the
            // IP line shows the resolved address.
            sender.sendMessage("§6§l=== GeoIP: " + args[0] + " ===");
            sender.sendMessage("§7IP: §f" + address);
            sender.sendMessage("§7Country: §f" + result.getCountry() + " (" + result.getCountryCode() + ")");
            sender.sendMessage("§7Region: §f" + result.getRegionName());
            sender.sendMessage("§7City: §f" + result.getCity());
            sender.sendMessage("§7ISP: §f" + result.getIsp());
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? null : new ArrayList<>();
    }
}
