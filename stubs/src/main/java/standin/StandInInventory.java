// Stand-in (stubs/): a player's 36 slots, 4 armour slots and held slot.
package standin;

import java.util.Arrays;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private int held;

    /**
     * Only indexes 0 to 35 work, unlike a real player inventory, which also takes armour and
     * off-hand indexes.
     */
    @Override
    public synchronized void setItem(int index, ItemStack item) { slots[index] = item; }

    /** As on a real server: the 36 slots, then the armour and the (always empty) off hand. */
    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = Arrays.copyOf(slots, slots.length + armor.length + 1);
        System.arraycopy(armor, 0, contents, slots.length, armor.length);
        return contents;
    }

    @Override
    public synchronized ItemStack[] getStorageContents() { return slots.clone(); }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        Arrays.fill(armor, null);
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
        System.arraycopy(items, slots.length, armor, 0, Math.max(0, Math.min(items.length - slots.length, armor.length)));
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
        Arrays.fill(armor, null);
    }

    @Override
    public synchronized ItemStack[] getArmorContents() { return armor.clone(); }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        Arrays.fill(armor, null);
        System.arraycopy(items, 0, armor, 0, Math.min(items.length, armor.length));
    }

    @Override
    public synchronized ItemStack getItemInMainHand() { return slots[held]; }

    @Override
    public int getHeldItemSlot() { return held; }

    /**
     * Any index is kept unchecked, while a real server rejects slots outside the hotbar's 0 to 8.
     */
    @Override
    public void setHeldItemSlot(int slot) { this.held = slot; }

    synchronized void addItem(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return;
            }
        }
    }
}
