// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    /**
     * Always gives a meta here, even for AIR, where Bukkit gives null.
     */
    public ItemMeta getItemMeta() { return meta == null ? new Meta() : meta.copy(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Any meta is accepted here and true is returned. Bukkit returns false for meta that does
        // not fit the item's type.
        this.meta = itemMeta == null ? null : ((Meta) itemMeta).copy();
        return true;
    }

    @Override
    public String toString() {
        String name = meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
        return type + (amount == 1 ? "" : " x" + amount) + name;
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        private Meta copy() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        }

        @Override
        public boolean hasDisplayName() { return displayName != null; }

        @Override
        public String getDisplayName() { return displayName; }

        @Override
        public void setDisplayName(String name) { this.displayName = name; }

        @Override
        public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    }
}
