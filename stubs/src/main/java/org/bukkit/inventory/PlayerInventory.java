// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

/** A player's 36 slots; slot 0 is the one held in the main hand. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** The slots (null where empty). */
    public ItemStack[] getContents() { return slots.clone(); }
    /** The held item, or an AIR item when the hand is empty. */
    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0]; }
    /**
     * Always slot 0; Bukkit uses the player's selected hotbar slot.
     */
    public void setItemInMainHand(ItemStack item) { slots[0] = item == null || item.getType() == Material.AIR ? null : item; }

    /** Puts each item into the first empty slot; answers the items that did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        outer:
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) continue;
            for (int s = 0; s < slots.length; s++) {
                if (slots[s] == null) { slots[s] = items[i]; continue outer; }
            }
            left.put(i, items[i]);
        }
        return left;
    }
}
