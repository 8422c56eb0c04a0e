/*
 * Holds one player's inventory and armour contents, game mode, flight permission, flying state and
 * vanish state, as plain mutable fields with getters and setters and no logic of its own.
 */
package com.telnotia.staff;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

public class StaffModeData {
    /**
     * The setters store the given arrays by reference, so a later change to the passed array also
     * changes what the getter returns.
     */
    private ItemStack[] inventory;
    private ItemStack[] armor;
    private GameMode gameMode;
    private boolean allowFlight;
    private boolean flying;
    private boolean vanished;

    public ItemStack[] getInventory() { return inventory; }
    public void setInventory(ItemStack[] inventory) { this.inventory = inventory; }
    public ItemStack[] getArmor() { return armor; }
    public void setArmor(ItemStack[] armor) { this.armor = armor; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean isVanished() { return vanished; }
    public void setVanished(boolean vanished) { this.vanished = vanished; }
}
