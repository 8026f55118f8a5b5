// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item of a material, with its meta (name, lore, data); AIR is no item and has no meta. */
public class ItemStack implements Cloneable {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    /** A copy of the item's meta (null for AIR); changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }
    public boolean setItemMeta(ItemMeta meta) {
        if (type == Material.AIR) return false;
        this.meta = meta == null ? null : meta.clone();
        return true;
    }
    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }
}
