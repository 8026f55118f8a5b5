// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored under keys, each of a given data type. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** Whether a value of that type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
