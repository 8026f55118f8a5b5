// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();
    /** The block's corner (its lowest x, y and z). */
    Location getLocation();
}
