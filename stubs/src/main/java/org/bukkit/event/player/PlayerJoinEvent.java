// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player came online. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
