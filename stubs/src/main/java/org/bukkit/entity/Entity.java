// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    /** A copy of where the entity stands. */
    Location getLocation();
    World getWorld();
    /** As on a region-threaded server: refused (UnsupportedOperationException); use {@link #teleportAsync}. */
    boolean teleport(Location location);
    /** Moves the entity; the answer tells whether it was moved. */
    CompletableFuture<Boolean> teleportAsync(Location location);
    void setFallDistance(float distance);
    /** Runs tasks for this entity on the ticks to come. */
    EntityScheduler getScheduler();
}
