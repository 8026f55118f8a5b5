// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** An item's display name, lore and tagged data. */
public class ItemMeta implements Cloneable {
    /**
     * Paper declares ItemMeta as an interface, but this stub is a concrete class that holds the
     * display name, lore and tagged data in its own fields.
     */
    private Component displayName;
    private List<Component> lore;
    private Data data = new Data();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : List.copyOf(lore); }
    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new HashMap<>();

        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("Value is not a " + type.getComplexType().getSimpleName());
            values.put(key, value);
        }
        @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }
    }
}
