/*
 * Turns right-clicks by players in staff mode into actions chosen by the material of the held
 * item. Clicking another player with a compass, chest, ice or paper runs getinfo on them, opens
 * their inventory, toggles their freeze, or runs snapshot on them. Clicking air or a block with a
 * book lists the online players, an ender pearl teleports to a random other player, and redstone
 * toggles vanish. Both handlers check the staff mode manager first and do nothing for players who
 * are not in staff mode.
 */
package com.telnotia.staff;

import com.telnotia.TelnoTiaMgr;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Makes the staff mode items do what their lore says
 */
public class StaffModeListener implements Listener {

    private final TelnoTiaMgr plugin;

    public StaffModeListener(TelnoTiaMgr plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteractPlayer(PlayerInteractEntityEvent event) {
        Player staff = event.getPlayer();
        // Clicks on entities that are not players, or by players not in staff mode, are left to
        // their normal handling.
        if (event.getHand() != EquipmentSlot.HAND // the off hand fires it again
            || !plugin.getStaffModeManager().isInStaffMode(staff) || !(event.getRightClicked() instanceof Player)) {
            return;
        }
        Player target = (Player) event.getRightClicked();
        ItemStack item = staff.getInventory().getItemInMainHand();
        if (item == null) {
            return;
        }
        // Cancelled before the switch so the click has none of its usual effect; the default
        // branch undoes this for items with no staff action.
        event.setCancelled(true);

        switch (item.getType()) {
            // The command is dispatched with the staff player as sender, so that player's own
            // permissions for getinfo and snapshot apply.
            case COMPASS -> plugin.getServer().dispatchCommand(staff, "getinfo " + target.getName());
            case CHEST -> staff.openInventory(target.getInventory());
            case ICE -> {
                // The freeze manager may be absent; in that case the ice click is still cancelled
                // but does nothing.
                if (plugin.getFreezeManager() != null) {
                    plugin.getFreezeManager().toggle(target, staff);
                }
            }
            case PAPER -> plugin.getServer().dispatchCommand(staff, "snapshot " + target.getName());
            default -> event.setCancelled(false);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player staff = event.getPlayer();
        ItemStack item = event.getItem();
        // Only right-clicks on air or a block count; left clicks and physical actions pass through
        // untouched.
        if (item == null || !plugin.getStaffModeManager().isInStaffMode(staff)
            || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) {
            return;
        }

        Material type = item.getType();
        if (type == Material.BOOK) {
            event.setCancelled(true);
            // Names are joined with a grey comma and a switch back to white, so each name stands
            // out in the list.
            String names = plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.joining("§7, §f"));
            staff.sendMessage("§eOnline players (" + plugin.getServer().getOnlinePlayers().size() + "): §f" + names);
        } else if (type == Material.ENDER_PEARL) {
            event.setCancelled(true);
            // The staff player is filtered out so the pearl never picks themselves. For example,
            // with three players online, nextInt(2) chooses one of the two others.
            List<Player> others = plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> !p.equals(staff))
                .collect(Collectors.toList());
            if (others.isEmpty()) {
                staff.sendMessage("§cNo other players online.");
                return;
            }
            Player target = others.get(ThreadLocalRandom.current().nextInt(others.size()));
            staff.teleport(target.getLocation());
            staff.sendMessage("§aTeleported to " + target.getName());
        } else if (type == Material.REDSTONE && plugin.getVanishManager() != null) {
            event.setCancelled(true);
            if (plugin.getVanishManager().isVanished(staff)) {
                plugin.getVanishManager().unvanish(staff);
            } else {
                plugin.getVanishManager().vanish(staff);
            }
        } else if (type == Material.COMPASS || type == Material.CHEST || type == Material.ICE || type == Material.PAPER) {
            event.setCancelled(true);
            staff.sendMessage("§7Right-click a player with this item.");
        }
    }
}
