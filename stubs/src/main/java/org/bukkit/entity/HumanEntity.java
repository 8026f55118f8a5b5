// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    PlayerInventory getInventory();
}
