/*
 * Tracks players who are handcuffed or held in a restraint, applies and undoes the gameplay limits
 * that go with it, and keeps the set on disk so it survives restarts. Each change (cuff, restrain,
 * release, attach, detach, escape) edits the in-memory map keyed by the target's UUID, adjusts the
 * player, then rewrites the whole YAML file. Move events feed recordMovement, whose short position
 * history decides whether a target counts as standing still, and handleAttachMovement, which keeps
 * attached players near their anchor. A repeating global task teleports each unattached target
 * behind its online arrester, reading and teleporting on each player's own scheduler. The
 * constructor loads the file before reapplying limits to online players and starting that task,
 * and shutdown stops the task and saves.
 */
package ru.quanovia.managers;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.models.HandcuffedPlayer;
import ru.quanovia.models.RestraintType;

public class HandcuffManager {
    /**
     * One point of a player's recent path: a cloned location and the wall-clock time in
     * milliseconds when it was recorded.
     */
    private static final class MovementSample {
        private final Location location;
        private final long timestampMs;

        private MovementSample(Location location, long timestampMs) {
            this.location = location;
            this.timestampMs = timestampMs;
        }
    }

    private final QuanoviaPlugin plugin;
    /**
     * Active restraints keyed by the restrained player's UUID; an entry exists while the player is
     * treated as restrained, and this map is what savePersistentRestraints writes to the file.
     */
    private final Map<UUID, HandcuffedPlayer> restrainedPlayers = new ConcurrentHashMap<>();
    /**
     * Per-player movement history, oldest sample first, trimmed to the stand-still window whenever
     * it is read or written.
     */
    private final Map<UUID, Deque<MovementSample>> movementSamples = new ConcurrentHashMap<>();
    /**
     * Source of the escape rolls in attemptEscape.
     */
    private final Random random = new Random();
    private final File restraintsFile;

    /**
     * Handle of the repeating follow task; null while following is disabled or after shutdown, so
     * stopFollowTask can be called at any time.
     */
    private ScheduledTask followTask;

    public HandcuffManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        this.restraintsFile = new File(plugin.getDataFolder(), "restrained_players.yml");

        // Order matters: the file must exist before loading, the map must be loaded before limits
        // are reapplied to players already online, and the follow task reads that map.
        ensureStorageFile();
        loadPersistentRestraints();
        applyRestraintsToOnlinePlayers();
        restartFollowTask();
    }

    /**
     * Only the follow task is rebuilt, so a changed interval or enable switch takes effect; the
     * other settings are read from the config each time they are used.
     */
    public void reloadSettings() {
        restartFollowTask();
    }

    public void shutdown() {
        // Stopping the task first means no follow teleport runs after the final save.
        stopFollowTask();
        savePersistentRestraints();
    }

    /**
     * Checks only for an existing restraint; the stand-still and health rule is applied only in
     * getHandcuffFailReasonKey.
     */
    public boolean canHandcuffNow(Player target) {
        return !isRestrained(target);
    }

    /**
     * Returns a message key naming why cuffing is refused, or null when it may go ahead. The
     * stand-still check can also record the current position as a new sample.
     */
    public String getHandcuffFailReasonKey(Player target) {
        if (isRestrained(target)) {
            return "target-already-restrained";
        }
        // A moving target can only be cuffed once its health is at or below the threshold.
        if (!isStandingStill(target) && target.getHealth() > plugin.getConfigManager().getMovingHealthThreshold()) {
            return "target-moving";
        }
        return null;
    }

    /**
     * Records the target's game mode and walk speed before applyRestraintState changes them, so
     * release can put them back; the entry is put in the map before saving so the file includes
     * it. Returns false with no side effects if the target is already restrained.
     */
    public boolean handcuff(Player target, Player arrester) {
        if (isRestrained(target)) {
            return false;
        }

        HandcuffedPlayer restrained = new HandcuffedPlayer(target.getUniqueId(), arrester.getUniqueId(), RestraintType.QUANOVIA);
        restrained.setPreviousGameModeName(target.getGameMode().name());
        restrained.setPreviousWalkSpeed(target.getWalkSpeed());
        restrainedPlayers.put(target.getUniqueId(), restrained);

        applyRestraintState(target, restrained);
        savePersistentRestraints();

        broadcastRoleplayAction(arrester, "handcuff-arrester", placeholders(arrester, target));
        plugin.getDiscordWebhookService().sendPoliceAction(
                "Наручники",
                arrester.getName(),
                target.getName(),
                "Игрок закован в наручники"
        );
        return true;
    }

    /**
     * Same steps as handcuff but with the RESTRAIN type, which attach refuses and which uses its
     * own escape click and chance settings.
     */
    public boolean restrain(Player target, Player arrester) {
        if (isRestrained(target)) {
            return false;
        }

        HandcuffedPlayer restrained = new HandcuffedPlayer(target.getUniqueId(), arrester.getUniqueId(), RestraintType.RESTRAIN);
        restrained.setPreviousGameModeName(target.getGameMode().name());
        restrained.setPreviousWalkSpeed(target.getWalkSpeed());
        restrainedPlayers.put(target.getUniqueId(), restrained);

        applyRestraintState(target, restrained);
        savePersistentRestraints();

        broadcastRoleplayAction(arrester, "restrain-arrester", placeholders(arrester, target));
        plugin.getDiscordWebhookService().sendPoliceAction(
                "Залом",
                arrester.getName(),
                target.getName(),
                "Игрок взят в залом"
        );
        return true;
    }

    /**
     * Removing first means a second release of the same player returns false and does nothing.
     * With a null actor the state is restored and saved, but no roleplay line or webhook report is
     * sent.
     */
    public boolean release(Player target, Player actor) {
        HandcuffedPlayer removed = restrainedPlayers.remove(target.getUniqueId());
        if (removed == null) {
            return false;
        }

        restorePlayerState(target, removed);
        savePersistentRestraints();

        if (actor != null) {
            broadcastRoleplayAction(actor, "release-arrester", placeholders(actor, target));
            plugin.getDiscordWebhookService().sendPoliceAction(
                    "Освобождение",
                    actor.getName(),
                    target.getName(),
                    "Ограничения сняты"
            );
        }
        return true;
    }

    /**
     * Like release with no actor, but also accepts a null target; returns the removed record, or
     * null if nothing was removed.
     */
    public HandcuffedPlayer releaseSilently(Player target) {
        if (target == null) {
            return null;
        }

        HandcuffedPlayer removed = restrainedPlayers.remove(target.getUniqueId());
        if (removed != null) {
            restorePlayerState(target, removed);
            savePersistentRestraints();
        }
        return removed;
    }

    /**
     * Empties both maps and writes an empty file; no player's game mode, walk speed or respawn
     * point is changed here.
     */
    public void releaseAll() {
        restrainedPlayers.clear();
        movementSamples.clear();
        savePersistentRestraints();
    }

    public boolean isRestrained(Player player) {
        return player != null && restrainedPlayers.containsKey(player.getUniqueId());
    }

    public HandcuffedPlayer getRestrained(Player player) {
        if (player == null) {
            return null;
        }
        return restrainedPlayers.get(player.getUniqueId());
    }

    /**
     * Allowed when the actor holds the manage-others permission or is the player who applied this
     * restraint; a null record or actor is always refused.
     */
    public boolean canControl(Player actor, HandcuffedPlayer restrained) {
        return restrained != null
                && actor != null
                && (actor.hasPermission("lawrp.manage.others") || actor.getUniqueId().equals(restrained.getArresterUUID()));
    }

    /**
     * Only handcuff-type restraints can be attached, and the given block location must be
     * non-null. The anchor is moved to the block's centre, e.g. block (10, 64, -3) becomes (10.5,
     * 64, -2.5), and becomes the target's respawn point.
     */
    public boolean attach(Player target, Player actor, Location location) {
        HandcuffedPlayer restrained = getRestrained(target);
        if (restrained == null || restrained.getType() != RestraintType.QUANOVIA) {
            return false;
        }

        Location anchor = location.clone().add(0.5, 0.0, 0.5);
        // The player's own respawn point is kept, to be put back on detach or release.
        restrained.setPreviousRespawnLocation(target.getRespawnLocation());
        restrained.setAttachedLocation(anchor);
        setRespawnAnchor(target, anchor);
        savePersistentRestraints();

        if (actor != null) {
            Map<String, String> placeholders = placeholders(actor, target);
            broadcastRoleplayAction(actor, "attach-arrester", placeholders);
            plugin.getDiscordWebhookService().sendPoliceAction(
                    "Прикрепление",
                    actor.getName(),
                    target.getName(),
                    "Игрок прицеплен к блоку"
            );
        }
        return true;
    }

    /**
     * Clears the anchor and puts the stored respawn point back; returns false when the target is
     * not restrained or not attached.
     */
    public boolean detach(Player target, Player actor) {
        HandcuffedPlayer restrained = getRestrained(target);
        if (restrained == null || !restrained.isAttached()) {
            return false;
        }

        restrained.clearAttachedLocation();
        target.setRespawnLocation(restrained.getPreviousRespawnLocation(), true);
        savePersistentRestraints();

        if (actor != null) {
            Map<String, String> placeholders = placeholders(actor, target);
            broadcastRoleplayAction(actor, "detach-arrester", placeholders);
            plugin.getDiscordWebhookService().sendPoliceAction(
                    "Открепление",
                    actor.getName(),
                    target.getName(),
                    "Игрок отцеплен от блока"
            );
        }
        return true;
    }

    /**
     * Keeps an attached player within the configured radius of the anchor by rewriting the event's
     * destination rather than cancelling the event.
     */
    public void handleAttachMovement(PlayerMoveEvent event) {
        Player target = event.getPlayer();
        if (!isRestrained(target) || event.getTo() == null) {
            return;
        }

        HandcuffedPlayer restrained = getRestrained(target);
        if (restrained == null || !restrained.isAttached()) {
            return;
        }

        Location anchor = restrained.getAttachedLocation();
        Location to = event.getTo();
        if (anchor == null || anchor.getWorld() == null || to.getWorld() == null) {
            return;
        }

        // Any move into another world is undone by sending the player back to where the move
        // started.
        if (!anchor.getWorld().equals(to.getWorld())) {
            event.setTo(event.getFrom());
            return;
        }

        // The radius never drops below 0.3 blocks; comparing squared values avoids a square root.
        double radius = Math.max(0.3, plugin.getConfigManager().getAttachRadius());
        double distanceSquared = anchor.distanceSquared(to);
        if (distanceSquared <= (radius * radius)) {
            return;
        }

        Vector delta = to.toVector().subtract(anchor.toVector());
        if (delta.lengthSquared() <= 0.000001) {
            event.setTo(event.getFrom());
            return;
        }

        // Pull the player back just inside the radius, keeping height within 1.5 blocks of the anchor
        Vector clamped = delta.normalize().multiply(Math.max(0.1, radius - 0.05));
        Location corrected = anchor.clone().add(clamped);
        corrected.setY(Math.max(anchor.getY() - 1.5, Math.min(anchor.getY() + 1.5, to.getY())));
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);

        long now = System.currentTimeMillis();
        // The warning is rate-limited per player by the configured cooldown, while the position
        // correction happens on every move.
        if (now - restrained.getLastAttachWarnTime() < plugin.getConfigManager().getAttachWarnCooldownMs()) {
            return;
        }
        restrained.setLastAttachWarnTime(now);
        target.sendMessage(plugin.getConfigManager().message("out-of-attach-radius"));
    }

    /**
     * Adds a sample only when the history is empty, the world changed, or the player moved at
     * least the configured minimum from the last sample; a minimum of 0.5 compares against 0.25
     * squared. The window is at least 500 ms, so a 0.2 s setting still keeps half a second of
     * history.
     */
    public void recordMovement(Player player, Location to) {
        if (player == null || to == null || to.getWorld() == null) {
            return;
        }

        Deque<MovementSample> history = movementSamples.computeIfAbsent(player.getUniqueId(), uuid -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        long windowMs = (long) Math.max(500.0, plugin.getConfigManager().getStandStillWindowSeconds() * 1000.0);
        trimOldSamples(history, now, windowMs);

        MovementSample last = history.peekLast();
        if (last == null) {
            history.addLast(new MovementSample(to.clone(), now));
            return;
        }

        if (!Objects.equals(last.location.getWorld(), to.getWorld())
                || last.location.distanceSquared(to) >= Math.pow(plugin.getConfigManager().getMovementSampleMinDistance(), 2)) {
            history.addLast(new MovementSample(to.clone(), now));
        }
    }

    /**
     * Dropping the history makes the next stand-still check start from the current position.
     */
    public void clearMovement(Player player) {
        if (player != null) {
            movementSamples.remove(player.getUniqueId());
        }
    }

    /**
     * Each call past the cooldown counts one click, whether or not a roll follows.
     */
    public void attemptEscape(Player player) {
        HandcuffedPlayer restrained = getRestrained(player);
        if (restrained == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - restrained.getLastEscapeAttemptTime() < plugin.getConfigManager().getEscapeAttemptCooldownMs()) {
            return;
        }

        restrained.setLastEscapeAttemptTime(now);
        restrained.incrementEscapeClicks();

        int clicks = restrained.getEscapeClicks();
        int requiredClicks = plugin.getConfigManager().getRequiredEscapeClicks(restrained.getType());
        int notifyEvery = plugin.getConfigManager().getEscapeProgressNotifyEveryClicks();

        // With notifyEvery 5, the arrester (when enabled and online) and the target hear about
        // clicks 5, 10, 15 and so on.
        if (plugin.getConfigManager().shouldNotifyArresterOnEscapeAttempt() && clicks % notifyEvery == 0) {
            Player arrester = Bukkit.getPlayer(restrained.getArresterUUID());
            if (arrester != null && arrester.isOnline()) {
                arrester.sendMessage(plugin.getConfigManager().message("escape-attempt-notify", Map.of(
                        "target", player.getName(),
                        "clicks", String.valueOf(clicks)
                )));
            }
        }

        if (clicks % notifyEvery == 0) {
            player.sendMessage(plugin.getConfigManager().message("escape-progress", Map.of(
                    "clicks", String.valueOf(clicks),
                    "required", String.valueOf(requiredClicks)
            )));
        }

        // Below the required count nothing more happens. From then on every counted click rolls
        // again, since the count is not reset here after a failed roll.
        if (clicks < requiredClicks) {
            return;
        }

        double chance = plugin.getConfigManager().getEscapeChancePercent(restrained.getType());
        // nextDouble() lies in [0, 1), so a chance of 25 succeeds when the scaled roll is at most
        // 25, about one time in four; 100 or more always succeeds.
        if (random.nextDouble() * 100.0 <= chance) {
            restrainedPlayers.remove(player.getUniqueId());
            // The key is chosen by type so handcuff and restrain escapes get different texts, sent
            // to the escaper and to nearby players.
            String escapedKey = restrained.getType() == RestraintType.QUANOVIA ? "escaped-quanovia" : "escaped-restrain";

            restorePlayerState(player, restrained);
            savePersistentRestraints();
            player.sendMessage(plugin.getConfigManager().message(escapedKey));
            broadcastRoleplayAction(player, escapedKey, Map.of("target", player.getName()));
        }
    }

    /**
     * Also run for every online player at startup. Reapplies the limits from the stored record
     * and, if an anchor exists in a loaded world, teleports the player back to it.
     */
    public void handlePlayerJoin(Player player) {
        if (player == null) {
            return;
        }

        HandcuffedPlayer restrained = getRestrained(player);
        if (restrained == null) {
            return;
        }

        applyRestraintState(player, restrained);

        if (restrained.isAttached() && restrained.getAttachedLocation() != null) {
            Location anchor = restrained.getAttachedLocation();
            if (anchor.getWorld() != null) {
                player.teleportAsync(anchor);
            }
        }
    }

    /**
     * Returns a copy so callers cannot move the stored anchor; null when the player is not
     * attached.
     */
    public Location getAttachedRespawnLocation(Player player) {
        HandcuffedPlayer restrained = getRestrained(player);
        if (restrained == null || !restrained.isAttached() || restrained.getAttachedLocation() == null) {
            return null;
        }
        return restrained.getAttachedLocation().clone();
    }

    /**
     * The interval is used both as the initial delay and as the period, in ticks.
     */
    private void restartFollowTask() {
        stopFollowTask();
        if (!plugin.getConfigManager().isFollowEnabled()) {
            return;
        }

        long interval = plugin.getConfigManager().getFollowIntervalTicks();
        followTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                task -> tickFollow(),
                interval,
                interval
        );
    }

    private void stopFollowTask() {
        if (followTask != null) {
            followTask.cancel();
            followTask = null;
        }
    }

    /**
     * Loops over a copy of the values so restraints added or removed meanwhile do not disturb it;
     * attached targets and pairs with either player offline are skipped.
     */
    private void tickFollow() {
        if (restrainedPlayers.isEmpty()) {
            return;
        }

        List<HandcuffedPlayer> snapshot = new ArrayList<>(restrainedPlayers.values());
        for (HandcuffedPlayer restrained : snapshot) {
            if (restrained.isAttached()) {
                continue;
            }

            Player target = Bukkit.getPlayer(restrained.getTargetUUID());
            Player arrester = Bukkit.getPlayer(restrained.getArresterUUID());
            if (target == null || arrester == null || !target.isOnline() || !arrester.isOnline()) {
                continue;
            }

            followTarget(arrester, target, restrained);
        }
    }

    /**
     * Work is split across two entity schedulers: the arrester's location is read on the
     * arrester's scheduler and the teleport runs on the target's. Each stage rechecks online and
     * attached state because it may change between the hops; the empty retired callbacks do
     * nothing when a player is gone.
     */
    private void followTarget(Player arrester, Player target, HandcuffedPlayer restrained) {
        arrester.getScheduler().run(plugin, arresterTask -> {
            if (!arrester.isOnline() || !target.isOnline() || restrained.isAttached()) {
                return;
            }

            // Place the target behind the arrester, based on the horizontal look direction
            Location arresterLocation = arrester.getLocation();
            // Looking straight up or down leaves almost no horizontal part, so a fixed +Z
            // direction is used instead.
            Vector backwards = arresterLocation.getDirection().setY(0);
            if (backwards.lengthSquared() < 0.0001) {
                backwards = new Vector(0, 0, 1);
            } else {
                backwards.normalize();
            }

            // Subtracting the scaled facing vector places the target behind; e.g. an arrester at x
            // = 10 facing +X with distance 1.5 puts the target at x = 8.5, with the arrester's
            // look angles.
            Location followLocation = arresterLocation.clone()
                    .subtract(backwards.multiply(plugin.getConfigManager().getFollowBehindDistance()));
            followLocation.setPitch(arresterLocation.getPitch());
            followLocation.setYaw(arresterLocation.getYaw());

            target.getScheduler().run(plugin, targetTask -> {
                if (!target.isOnline() || restrained.isAttached()) {
                    return;
                }

                double minDistance = plugin.getConfigManager().getFollowTeleportMinDistance();
                double minDistanceSquared = minDistance * minDistance;
                Location current = target.getLocation();
                // Teleports only when the target is in another world or farther than the minimum
                // distance, so a target already close is not moved; the fall distance reset keeps
                // the moves from causing fall damage.
                if (!current.getWorld().equals(followLocation.getWorld()) || current.distanceSquared(followLocation) > minDistanceSquared) {
                    // A region-threaded server allows only the asynchronous teleport.
                    target.teleportAsync(followLocation);
                    target.setFallDistance(0f);
                }
            }, () -> {
            });
        }, () -> {
        });
    }

    /**
     * Compares the oldest sample still in the window with the current position: with a 0.5 limit,
     * oldest (0, 64, 0) and current (0.3, 64, 0.4) are exactly 0.5 apart, which counts as still.
     * With no samples, or after a world change, it records the current position and returns true.
     */
    private boolean isStandingStill(Player target) {
        Deque<MovementSample> history = movementSamples.computeIfAbsent(target.getUniqueId(), uuid -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        long windowMs = (long) Math.max(500.0, plugin.getConfigManager().getStandStillWindowSeconds() * 1000.0);
        trimOldSamples(history, now, windowMs);

        Location current = target.getLocation();
        MovementSample oldest = history.peekFirst();
        if (oldest == null) {
            history.addLast(new MovementSample(current.clone(), now));
            return true;
        }

        if (!Objects.equals(oldest.location.getWorld(), current.getWorld())) {
            history.clear();
            history.addLast(new MovementSample(current.clone(), now));
            return true;
        }

        double movedDistance = oldest.location.distance(current);
        return movedDistance <= plugin.getConfigManager().getStandStillMaxDistance();
    }

    /**
     * Drops samples from the front while they are older than the window; a sample exactly windowMs
     * old is kept, and the loop stops at the first recent one because samples are added in time
     * order.
     */
    private void trimOldSamples(Deque<MovementSample> history, long nowMs, long windowMs) {
        while (!history.isEmpty()) {
            MovementSample sample = history.peekFirst();
            if (sample == null || nowMs - sample.timestampMs <= windowMs) {
                break;
            }
            history.pollFirst();
        }
    }

    /**
     * Resolves the configured roleplay lines for the key with the given placeholders and sends
     * them to players near the source.
     */
    private void broadcastRoleplayAction(Player source, String actionKey, Map<String, String> placeholders) {
        broadcastRoleplay(source, plugin.getConfigManager().roleplay(actionKey, placeholders));
    }

    private Map<String, String> placeholders(Player arrester, Player target) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("arrester", arrester.getName());
        placeholders.put("target", target.getName());
        return placeholders;
    }

    /**
     * Sends each non-blank line to every player in the source's world within the roleplay radius,
     * the source included; a radius of 15 compares against 225 squared.
     */
    private void broadcastRoleplay(Player source, List<String> messages) {
        if (source == null || messages == null || messages.isEmpty() || source.getWorld() == null) {
            return;
        }

        double maxDistance = plugin.getConfigManager().getRoleplayRadius();
        double maxDistanceSquared = maxDistance * maxDistance;
        Location sourceLocation = source.getLocation();

        for (Player viewer : source.getWorld().getPlayers()) {
            if (viewer.getLocation().distanceSquared(sourceLocation) > maxDistanceSquared) {
                continue;
            }
            for (String message : messages) {
                if (message == null || message.isBlank()) {
                    continue;
                }
                viewer.sendMessage(message);
            }
        }
    }

    /**
     * If the folder cannot be made the file is not attempted and only a warning is logged; a
     * failed file creation is also only logged.
     */
    private void ensureStorageFile() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Unable to create plugin directory: " + plugin.getDataFolder().getAbsolutePath());
            return;
        }

        if (!restraintsFile.exists()) {
            try {
                restraintsFile.createNewFile();
            } catch (IOException ex) {
                plugin.getLogger().warning("Failed to create restrained storage file: " + ex.getMessage());
            }
        }
    }

    /**
     * Replaces the map with the file's contents. Each entry is read on its own: a blank arrester
     * skips it, and a bad UUID, unknown type or other error is logged and skips only that entry. A
     * respawn point or anchor in a world that is not loaded is dropped, so that player comes back
     * restrained but not attached; the respawn pitch is always read as 0.
     */
    private synchronized void loadPersistentRestraints() {
        restrainedPlayers.clear();

        if (!restraintsFile.exists()) {
            return;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(restraintsFile);
        ConfigurationSection section = data.getConfigurationSection("restrained");
        if (section == null) {
            return;
        }

        for (String targetId : section.getKeys(false)) {
            try {
                UUID targetUuid = UUID.fromString(targetId);
                String base = targetId + ".";
                String arresterRaw = section.getString(base + "arrester", "");
                if (arresterRaw.isBlank()) {
                    continue;
                }

                UUID arresterUuid = UUID.fromString(arresterRaw);
                RestraintType type = RestraintType.valueOf(section.getString(base + "type", RestraintType.QUANOVIA.name()));

                HandcuffedPlayer restrained = new HandcuffedPlayer(targetUuid, arresterUuid, type);
                restrained.setEscapeClicks(section.getInt(base + "escape-clicks", 0));
                restrained.setLastEscapeAttemptTime(section.getLong(base + "last-escape-attempt", 0L));
                restrained.setLastAttachWarnTime(section.getLong(base + "last-attach-warn", 0L));
                restrained.setPreviousGameModeName(section.getString(base + "previous-gamemode", GameMode.SURVIVAL.name()));
                restrained.setPreviousWalkSpeed((float) section.getDouble(base + "previous-walk-speed", 0.2D));
                World respawnWorld = Bukkit.getWorld(section.getString(base + "previous-respawn.world", ""));
                if (respawnWorld != null) {
                    restrained.setPreviousRespawnLocation(new Location(
                            respawnWorld,
                            section.getDouble(base + "previous-respawn.x"),
                            section.getDouble(base + "previous-respawn.y"),
                            section.getDouble(base + "previous-respawn.z"),
                            (float) section.getDouble(base + "previous-respawn.yaw", 0.0D),
                            0.0F
                    ));
                }

                if (section.getBoolean(base + "attached.enabled", false)) {
                    String worldName = section.getString(base + "attached.world", "");
                    World world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
                    if (world != null) {
                        Location attached = new Location(
                                world,
                                section.getDouble(base + "attached.x"),
                                section.getDouble(base + "attached.y"),
                                section.getDouble(base + "attached.z"),
                                (float) section.getDouble(base + "attached.yaw", 0.0D),
                                (float) section.getDouble(base + "attached.pitch", 0.0D)
                        );
                        restrained.setAttachedLocation(attached);
                    }
                }

                restrainedPlayers.put(targetUuid, restrained);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load restrained player entry " + targetId + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds the whole document from the map and overwrites the file, so released players
     * disappear from disk. Synchronized with loading so two saves cannot write the file at once.
     */
    private synchronized void savePersistentRestraints() {
        ensureStorageFile();

        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, HandcuffedPlayer> entry : restrainedPlayers.entrySet()) {
            String base = "restrained." + entry.getKey() + ".";
            HandcuffedPlayer restrained = entry.getValue();

            data.set(base + "arrester", restrained.getArresterUUID().toString());
            data.set(base + "type", restrained.getType().name());
            data.set(base + "escape-clicks", restrained.getEscapeClicks());
            data.set(base + "last-escape-attempt", restrained.getLastEscapeAttemptTime());
            data.set(base + "last-attach-warn", restrained.getLastAttachWarnTime());
            data.set(base + "previous-gamemode", restrained.getPreviousGameModeName());
            data.set(base + "previous-walk-speed", restrained.getPreviousWalkSpeed());
            Location previousRespawn = restrained.getPreviousRespawnLocation();
            if (previousRespawn != null && previousRespawn.getWorld() != null) {
                data.set(base + "previous-respawn.world", previousRespawn.getWorld().getName());
                data.set(base + "previous-respawn.x", previousRespawn.getX());
                data.set(base + "previous-respawn.y", previousRespawn.getY());
                data.set(base + "previous-respawn.z", previousRespawn.getZ());
                data.set(base + "previous-respawn.yaw", previousRespawn.getYaw());
            }

            if (restrained.isAttached() && restrained.getAttachedLocation() != null && restrained.getAttachedLocation().getWorld() != null) {
                Location attached = restrained.getAttachedLocation();
                data.set(base + "attached.enabled", true);
                data.set(base + "attached.world", attached.getWorld().getName());
                data.set(base + "attached.x", attached.getX());
                data.set(base + "attached.y", attached.getY());
                data.set(base + "attached.z", attached.getZ());
                data.set(base + "attached.yaw", attached.getYaw());
                data.set(base + "attached.pitch", attached.getPitch());
            } else {
                data.set(base + "attached.enabled", false);
            }
        }

        try {
            data.save(restraintsFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save restrained players: " + ex.getMessage());
        }
    }

    /**
     * Covers players already online when the manager is built, treating each as if just joined.
     */
    private void applyRestraintsToOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            handlePlayerJoin(player);
        }
    }

    /**
     * The previous game mode is filled in only when none is stored, so reapplying on join keeps
     * the mode recorded at arrest. Walk speed is set to the configured restrained speed clamped to
     * 0..1.
     */
    private void applyRestraintState(Player target, HandcuffedPlayer restrained) {
        if (target == null || restrained == null) {
            return;
        }

        if (plugin.getConfigManager().isForceAdventureWhileRestrained()) {
            if (restrained.getPreviousGameModeName() == null || restrained.getPreviousGameModeName().isBlank()) {
                restrained.setPreviousGameModeName(target.getGameMode().name());
            }
            target.setGameMode(GameMode.ADVENTURE);
        }

        float speed = clampWalkSpeed(plugin.getConfigManager().getRestrainedWalkSpeed());
        target.setWalkSpeed(speed);
        target.setFallDistance(0f);

        if (restrained.isAttached() && restrained.getAttachedLocation() != null) {
            setRespawnAnchor(target, restrained.getAttachedLocation());
        }
    }

    /**
     * The game mode is put back only while the force-adventure setting is on, falling back to
     * survival if the stored name is missing or unknown; the respawn point is put back only for
     * attached players.
     */
    private void restorePlayerState(Player target, HandcuffedPlayer restrained) {
        if (target == null || restrained == null) {
            return;
        }

        if (plugin.getConfigManager().isForceAdventureWhileRestrained()) {
            GameMode restoreMode = parseGameMode(restrained.getPreviousGameModeName(), GameMode.SURVIVAL);
            target.setGameMode(restoreMode);
        }
        target.setWalkSpeed(clampWalkSpeed(restrained.getPreviousWalkSpeed()));
        if (restrained.isAttached()) {
            target.setRespawnLocation(restrained.getPreviousRespawnLocation(), true);
        }
    }

    /**
     * Case-insensitive: "creative" gives CREATIVE; null, blank or unknown names give the fallback.
     */
    private GameMode parseGameMode(String mode, GameMode fallback) {
        if (mode == null || mode.isBlank()) {
            return fallback;
        }

        try {
            return GameMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Keeps speeds in the 0..1 range, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private float clampWalkSpeed(double value) {
        return (float) Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Ignores a null location or one without a world, and passes a copy so the stored anchor stays
     * unchanged.
     */
    private void setRespawnAnchor(Player target, Location location) {
        if (target == null || location == null || location.getWorld() == null) {
            return;
        }

        Location anchor = location.clone();
        // Older server versions lack the two-argument overload
        try {
            target.setRespawnLocation(anchor, true);
        } catch (NoSuchMethodError ignored) {
            target.setRespawnLocation(anchor);
        }
    }
}
