/*
 * Holds the state for one restrained player: the target, the arrester, the restraint kind, an
 * optional attach point, escape counters and timestamps, and the game mode name, walk speed and
 * respawn point saved before the restraint so they can be restored. The target, arrester and type
 * are fixed at construction, and everything else changes through setters.
 */
package ru.quanovia.models;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

public class HandcuffedPlayer {

    private final UUID targetUUID;
    private final UUID arresterUUID;
    private final RestraintType type;

    /**
     * Null means not attached; isAttached and clearAttachedLocation depend on this.
     */
    private Location attachedLocation;
    /**
     * Counts up through incrementEscapeClicks; only the setter clamps the value.
     */
    private int escapeClicks;
    /**
     * Both timestamps start at 0 until set and are stored in whatever unit callers pass.
     */
    private long lastEscapeAttemptTime;
    private long lastAttachWarnTime;

    /**
     * These defaults stay in place if the setters are never called; the game mode is kept as its
     * enum name.
     */
    private String previousGameModeName = GameMode.SURVIVAL.name();
    private float previousWalkSpeed = 0.2F;
    /**
     * The player's own respawn point before attaching; null when they had none.
     */
    private Location previousRespawnLocation;

    public HandcuffedPlayer(UUID targetUUID, UUID arresterUUID, RestraintType type) {
        this.targetUUID = targetUUID;
        this.arresterUUID = arresterUUID;
        this.type = type;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public UUID getArresterUUID() {
        return arresterUUID;
    }

    public RestraintType getType() {
        return type;
    }

    public Location getAttachedLocation() {
        return attachedLocation;
    }

    public void setAttachedLocation(Location loc) {
        this.attachedLocation = loc;
    }

    public void clearAttachedLocation() {
        this.attachedLocation = null;
    }

    public boolean isAttached() {
        return attachedLocation != null;
    }

    public int getEscapeClicks() {
        return escapeClicks;
    }

    public void incrementEscapeClicks() {
        this.escapeClicks++;
    }

    public void setEscapeClicks(int escapeClicks) {
        // Negative input is clamped, so -3 is stored as 0.
        this.escapeClicks = Math.max(0, escapeClicks);
    }

    public long getLastEscapeAttemptTime() {
        return lastEscapeAttemptTime;
    }

    public void setLastEscapeAttemptTime(long lastEscapeAttemptTime) {
        this.lastEscapeAttemptTime = lastEscapeAttemptTime;
    }

    public long getLastAttachWarnTime() {
        return lastAttachWarnTime;
    }

    public void setLastAttachWarnTime(long lastAttachWarnTime) {
        this.lastAttachWarnTime = lastAttachWarnTime;
    }

    public String getPreviousGameModeName() {
        return previousGameModeName;
    }

    public void setPreviousGameModeName(String previousGameModeName) {
        this.previousGameModeName = previousGameModeName;
    }

    public float getPreviousWalkSpeed() {
        return previousWalkSpeed;
    }

    public void setPreviousWalkSpeed(float previousWalkSpeed) {
        this.previousWalkSpeed = previousWalkSpeed;
    }

    public Location getPreviousRespawnLocation() {
        return previousRespawnLocation;
    }

    public void setPreviousRespawnLocation(Location previousRespawnLocation) {
        this.previousRespawnLocation = previousRespawnLocation;
    }
}
