/*
 * Routes Bukkit player, chat, command, block, inventory and pickup events to the plugin's optional
 * feature services. Each service comes from the shared plugin instance and is skipped when its
 * getter returns null. Handlers mostly forward UUIDs, IP strings and message text, and leave the
 * recording to the services. Chat can be cancelled or rewritten by the filter, movement is
 * cancelled for frozen players, and item pickup is cancelled for players flagged by the vanish
 * service. The join handler also starts a VPN check whose callback can alert staff and kick the
 * player.
 */
package com.telnotia.listeners;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.chat.FilterResult;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Event listener combining the event handling of several plugin features
 */
public class ComprehensiveListener implements Listener {
    
    private final TelnoTiaMgr plugin;

    public ComprehensiveListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes these services see the join before handlers registered at higher
     * priorities for the same event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Cluster detection
        String hardwareId = player.getClientBrandName();
        if (plugin.getClusterDetector() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            plugin.getClusterDetector().addToCluster(player.getUniqueId(), ip, hardwareId);
        }

        // Vanish
        if (plugin.getVanishManager() != null) {
            plugin.getVanishManager().handleJoin(player);
        }

        // Trust system
        if (plugin.getTrustSystem() != null) {
            plugin.getTrustSystem().initializePlayer(player.getUniqueId());
        }

        // Risk analysis
        if (plugin.getRiskAlertSystem() != null) {
            plugin.getRiskAlertSystem().analyzePlayer(player);
        }

        // Infraction correlation
        if (plugin.getInfractionsCorrelator() != null) {
            plugin.getInfractionsCorrelator().analyzePlayer(player.getUniqueId());
        }

        // VPN detection
        if (plugin.getVPNDetector() != null && 
            plugin.getConfigManager().getConfig().getBoolean("vpn.checkOnJoin", true)) {
            String ip = player.getAddress().getAddress().getHostAddress();
            // Only a suspicious result has any effect. Holders of unified.vpn.alerts are told, and
            // a kick follows only when vpn.kickOnDetection is true, which defaults to false. The
            // check itself only runs when vpn.checkOnJoin is true, which defaults to true.
            plugin.getVPNDetector().checkAsync(ip, result -> {
                if (result.isSuspicious()) {
                    plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("unified.vpn.alerts"))
                        .forEach(p -> p.sendMessage("§c[VPN] " + player.getName() + 
                            " joined with suspicious IP"));

                    if (plugin.getConfigManager().getConfig().getBoolean("vpn.kickOnDetection", false)) {
                        player.kickPlayer("§cVPN/Proxy detected. Please disable and reconnect.");
                    }
                }
            });
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getFreezeManager() != null) {
            plugin.getFreezeManager().handleQuit(event.getPlayer().getUniqueId());
        }
    }

    /**
     * A blocked result cancels the message and returns early, so stress detection never records
     * it. A filtered result replaces the text that is broadcast.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Chat filter
        if (plugin.getChatFilter() != null) {
            FilterResult result = plugin.getChatFilter().filter(player, event.getMessage());
            if (result.isBlocked()) {
                event.setCancelled(true);
                return;
            }
            if (result.wasFiltered()) {
                event.setMessage(result.getFilteredMessage());
            }
        }

        // Stress detection
        if (plugin.getStressDetector() != null) {
            plugin.getStressDetector().recordChat(player);
        }
    }

    /**
     * At MONITOR, and without ignoreCancelled, this runs after all other handlers and even for
     * commands they cancelled. It only reads the event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Drops the leading slash, so "/msg Bob hello there" becomes "msg Bob hello there".
        String command = event.getMessage().substring(1);

        // Command spy
        if (plugin.getCommandSpy() != null) {
            plugin.getCommandSpy().broadcast(player, command);
        }

        // Social spy: private messages between two players
        String[] words = command.split(" ", 3);
        // The split limit of 3 keeps the whole message in the third part: msg, Bob, "hello there".
        // Input with fewer than three parts has no recipient or text and is skipped. The alias
        // match ignores case, but the recipient must be an online player with exactly that name.
        if (plugin.getSocialSpy() != null && words.length == 3 &&
            List.of("msg", "tell", "w", "whisper", "m", "pm", "message").contains(words[0].toLowerCase())) {
            Player recipient = plugin.getServer().getPlayerExact(words[1]);
            if (recipient != null) {
                plugin.getSocialSpy().broadcastMessage(player, recipient, words[2]);
            }
        }

        // Stress detection
        if (plugin.getStressDetector() != null) {
            plugin.getStressDetector().recordCommand(player, command);
        }

        // Trust system
        if (plugin.getTrustSystem() != null) {
            // Every command counts as a positive trust action, not only private messages.
            plugin.getTrustSystem().recordPositiveAction(player.getUniqueId(), "COMMAND_USE");
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (plugin.getFreezeManager() != null && plugin.getFreezeManager().isFrozen(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (plugin.getBlockLogger() != null) {
            plugin.getBlockLogger().logBlockPlace(event.getPlayer(), event.getBlock());
        }
        if (plugin.getTrustSystem() != null) {
            plugin.getTrustSystem().recordPositiveAction(event.getPlayer().getUniqueId(), "BLOCK_PLACE");
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (plugin.getBlockLogger() != null) {
            plugin.getBlockLogger().logBlockBreak(event.getPlayer(), event.getBlock());
        }
        if (plugin.getTrustSystem() != null) {
            plugin.getTrustSystem().recordPositiveAction(event.getPlayer().getUniqueId(), "BLOCK_BREAK");
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The viewer is a HumanEntity, so only Player instances are checked.
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            // For silent-chest players this NORMAL-priority handler clears any cancellation set by
            // lower-priority handlers. It never cancels an open itself.
            if (plugin.getVanishManager() != null && plugin.getVanishManager().hasSilentChest(player.getUniqueId())) {
                // Allow silent opening
                event.setCancelled(false);
            }
        }
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            // Pickups by non-player entities are never affected.
            if (plugin.getVanishManager() != null && plugin.getVanishManager().hasNoPickup(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }
}
