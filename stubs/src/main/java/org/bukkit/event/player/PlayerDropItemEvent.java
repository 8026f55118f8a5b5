// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired when a player drops an item. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerDropItemEvent(Player player) { super(player); }
}
