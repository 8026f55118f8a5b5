// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired when one entity hits another; the damage is dealt unless cancelled. */
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Entity damager;
    private final Entity entity;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) { this.damager = damager; this.entity = entity; }

    public Entity getDamager() { return damager; }
    public Entity getEntity() { return entity; }
}
