/*
 * Prints one header line, then one line per command declared in the plugin description, each
 * giving the command name followed by its description text.
 */
package com.telnotia.commands;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Lists the plugin's commands with what each does, from plugin.yml
 */
public class HelpCmd implements CommandExecutor, TabCompleter {

    private final TelnoTiaMgr plugin;

    public HelpCmd(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("§6§l=== Server Guardian Commands ===");
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            // A command entry may have no settings map or no description key, and both cases print
            // an empty description instead of failing.
            Object description = entry.getValue() != null ? entry.getValue().get("description") : null;
            sender.sendMessage("§e/" + entry.getKey() + " §7- " + (description != null ? description : ""));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command reads no arguments, so no suggestions are offered.
        return new ArrayList<>();
    }
}
