// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.persistence;

/** A kind of stored value: P is how it is stored, C how it is used. */
public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
}
