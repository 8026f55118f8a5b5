// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Fired when a dead player respawns; the player appears at {@link #getRespawnLocation()}. */
public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) { super(player); this.respawnLocation = respawnLocation; }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Takes null, which Bukkit rejects.
     */
    public void setRespawnLocation(Location location) { this.respawnLocation = location; }
}
