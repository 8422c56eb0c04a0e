/*
 * Switches a staff member between normal play and a staff mode with a fixed tool hotbar, creative
 * flight and vanish. enable saves the player's inventory, armor, game mode, flight and vanish
 * state into a per-player record before changing anything. disable takes that record back out and
 * restores the player from it. Whether a player is in staff mode is decided only by whether a
 * record exists in this map.
 */
package com.telnotia.staff;

import com.telnotia.TelnoTiaMgr;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StaffModeManager {

    private final TelnoTiaMgr plugin;
    private final Map<UUID, StaffModeData> staffMode;

    public StaffModeManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.staffMode = new HashMap<>();
    }

    public void enable(Player player) {
        if (isInStaffMode(player)) {
            player.sendMessage("§cYou are already in staff mode!");
            return;
        }

        StaffModeData data = new StaffModeData();
        data.setInventory(player.getInventory().getContents());
        data.setArmor(player.getInventory().getArmorContents());
        data.setGameMode(player.getGameMode());
        data.setAllowFlight(player.getAllowFlight());
        data.setFlying(player.isFlying());
        // Vanish state is recorded before vanish is forced on below, so disable can tell whether
        // the player was already hidden.
        data.setVanished(plugin.getVanishManager() != null && plugin.getVanishManager().isVanished(player));

        // Storing the record is what marks the player as in staff mode for isInStaffMode and
        // toggle.
        staffMode.put(player.getUniqueId(), data);

        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);
        player.setAllowFlight(true);
        player.setFlying(true);

        giveStaffItems(player);

        if (plugin.getVanishManager() != null) {
            plugin.getVanishManager().vanish(player);
        }

        player.sendMessage("§aStaff mode enabled");

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(player.getUniqueId(), "STAFF_MODE_ENABLE", "");
        }
    }

    public void disable(Player player) {
        // Removing first both fetches the saved state and ends staff mode, so a second disable
        // finds nothing and only gets the error message.
        StaffModeData data = staffMode.remove(player.getUniqueId());
        if (data == null) {
            player.sendMessage("§cYou are not in staff mode!");
            return;
        }

        // Clearing first drops the staff tools; the saved contents then refill the inventory, and
        // the armor is written again from its own saved copy.
        player.getInventory().clear();
        player.getInventory().setContents(data.getInventory());
        player.getInventory().setArmorContents(data.getArmor());
        player.setGameMode(data.getGameMode());
        player.setAllowFlight(data.isAllowFlight());
        player.setFlying(data.isFlying());

        // Unvanishes only players who were visible before staff mode: a player already vanished
        // when enabling stays vanished after disabling.
        if (plugin.getVanishManager() != null && plugin.getVanishManager().isVanished(player) && !data.isVanished()) {
            plugin.getVanishManager().unvanish(player);
        }

        player.sendMessage("§cStaff mode disabled");

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logStaff(player.getUniqueId(), "STAFF_MODE_DISABLE", "");
        }
    }

    public void toggle(Player player) {
        if (isInStaffMode(player)) {
            disable(player);
        } else {
            enable(player);
        }
    }

    /**
     * Slots 0 to 4 hold the inspect, list, inventory, freeze and snapshot tools, and slots 7 and 8
     * hold the teleport and vanish tools; slots 5 and 6 stay empty.
     */
    private void giveStaffItems(Player player) {
        player.getInventory().setItem(0, createItem(Material.COMPASS, "§aInspect Tool", "§7Right-click a player to inspect"));
        player.getInventory().setItem(1, createItem(Material.BOOK, "§ePlayer List", "§7View all online players"));
        player.getInventory().setItem(2, createItem(Material.CHEST, "§6Inventory Inspector", "§7Right-click to view inventories"));
        player.getInventory().setItem(3, createItem(Material.ICE, "§bFreeze Player", "§7Right-click to freeze/unfreeze"));
        player.getInventory().setItem(4, createItem(Material.PAPER, "§dSnapshot Tool", "§7Right-click to create snapshot"));
        player.getInventory().setItem(7, createItem(Material.ENDER_PEARL, "§5Random Teleport", "§7Teleport to random player"));
        player.getInventory().setItem(8, createItem(Material.REDSTONE, "§cVanish Toggle", "§7Toggle vanish mode"));
    }

    /**
     * Builds a single item of the given material with a display name and exactly one lore line.
     */
    private ItemStack createItem(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Collections.singletonList(lore));
        item.setItemMeta(meta);
        return item;
    }

    public boolean isInStaffMode(Player player) {
        return staffMode.containsKey(player.getUniqueId());
    }

    public Set<UUID> getStaffModeUsers() {
        // Returns a copy of the UUIDs currently in staff mode, so changes to it do not affect the
        // map.
        return new HashSet<>(staffMode.keySet());
    }
}
