// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Here an unset executor or a disabled plug-in just gives false. Bukkit throws a
        // CommandException for a disabled plug-in, defaults the executor to the plug-in and checks
        // permission first.
        if (executor == null || !owningPlugin.isEnabled()) {
            return false;
        }
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", commandLabel));
        }
        return success;
    }

    /** Tab completion as the server offers it: the completer's list, or online player names when it gives null. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result == null) {
            result = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }

    public Plugin getPlugin() { return owningPlugin; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public TabCompleter getTabCompleter() { return completer; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
