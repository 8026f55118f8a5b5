// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.util.RayTraceResult;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    float getWalkSpeed();
    /** Between -1 and 1 (default 0.2); else IllegalArgumentException. */
    void setWalkSpeed(float speed);
    double getHealth();
    /** Between 0 and 20; else IllegalArgumentException. */
    void setHealth(double health);
    Location getRespawnLocation();
    void setRespawnLocation(Location location);
    void setRespawnLocation(Location location, boolean force);
    void playSound(Location location, Sound sound, float volume, float pitch);
    /** The nearest other player in this world that the eye's look ray meets within the distance, else null. */
    RayTraceResult rayTraceEntities(int maxDistance);
    /** The first non-air block that the eye's look ray meets within the distance, else null. */
    RayTraceResult rayTraceBlocks(double maxDistance);
}
