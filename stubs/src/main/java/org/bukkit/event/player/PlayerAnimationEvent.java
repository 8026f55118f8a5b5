// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired when a player swings an arm (a click). */
public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerAnimationEvent(Player player) { super(player); }
}
