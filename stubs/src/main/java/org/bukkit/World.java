// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    /** The online players in this world. */
    List<Player> getPlayers();
    Block getBlockAt(int x, int y, int z);
}
