/*
 * Keeps at most one fine per player UUID in memory and mirrors the whole set to a JSON array file
 * in the plugin data folder. Mutating methods are synchronized and persist at once through
 * saveFines, which writes a temporary file and moves it over the real one. A repeating
 * global-region task also saves on a configured interval. reloadSettings, run from the
 * constructor, sets the file that loadFines reads, so it has to run first. Lookups read the
 * concurrent map without locking, and shutdown cancels the timer before a final save.
 */
package ru.quanovia.fines;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class FineManager {
    private final QuanoviaPlugin plugin;
    /**
     * Keyed by player UUID, so adding a fine for a player who already has one replaces the old
     * fine. ConcurrentHashMap lets the unsynchronized getters read while a synchronized writer
     * changes the map.
     */
    private final Map<UUID, Fine> fines = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private File finesFile;
    private ScheduledTask autoSaveTask;

    public FineManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        reloadSettings();
    }

    public synchronized void reloadSettings() {
        // A failed mkdirs is only logged; a later save into the missing folder then fails and is
        // logged in saveFines.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Unable to create plugin directory: " + plugin.getDataFolder().getAbsolutePath());
        }
        // The file name is read from config on every call, so a reload can point saving at a
        // different file. Fines already in memory are not reloaded from that file.
        this.finesFile = new File(plugin.getDataFolder(), plugin.getConfigManager().getFineStorageFileName());
        restartAutoSave();
    }

    public synchronized Fine addFine(Player target, int amount, String reason, String officerName) {
        // The id is the first 8 characters of a random UUID string: short, but not guaranteed
        // unique.
        Fine fine = new Fine(
                UUID.randomUUID().toString().substring(0, 8),
                target.getUniqueId(),
                target.getName(),
                amount,
                reason,
                officerName,
                System.currentTimeMillis()
        );
        fines.put(target.getUniqueId(), fine);
        saveFines();
        return fine;
    }

    public synchronized Fine removeFineById(UUID playerId) {
        Fine removed = fines.remove(playerId);
        if (removed != null) {
            saveFines();
        }
        return removed;
    }

    /**
     * Accepts the same UUID-or-name input as findFineByInput and removes the fine stored under its
     * player id.
     */
    public synchronized Fine removeFineByInput(String input) {
        Fine fine = findFineByInput(input);
        if (fine == null) {
            return null;
        }
        fines.remove(fine.getPlayerId());
        saveFines();
        return fine;
    }

    public Fine getFine(UUID playerId) {
        return fines.get(playerId);
    }

    public boolean hasFine(UUID playerId) {
        return fines.containsKey(playerId);
    }

    /**
     * Tries the input as a UUID first. If it does not parse, or no fine is stored under it, the
     * method falls back to a case-insensitive scan of player names and returns the first match in
     * map iteration order.
     */
    public Fine findFineByInput(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        String normalized = input.trim();
        try {
            UUID uuid = UUID.fromString(normalized);
            Fine byUuid = fines.get(uuid);
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
        }

        // The name compared is the one recorded when the fine was issued, so a player who has been
        // renamed since can only be found by UUID.
        for (Fine fine : fines.values()) {
            if (fine.getPlayerName().equalsIgnoreCase(normalized)) {
                return fine;
            }
        }
        return null;
    }

    public Collection<Fine> getAllFines() {
        // Returns a copy so callers such as the reminder check can iterate while fines are added
        // or removed.
        return new ArrayList<>(fines.values());
    }

    public synchronized void loadFines() {
        // Clears first, so a missing, empty or non-array file leaves no fines rather than the
        // previous ones.
        fines.clear();
        if (!finesFile.exists()) {
            return;
        }

        try {
            String content = Files.readString(finesFile.toPath(), StandardCharsets.UTF_8).trim();
            if (content.isEmpty()) {
                return;
            }

            JsonElement parsed = JsonParser.parseString(content);
            if (!parsed.isJsonArray()) {
                plugin.getLogger().warning("Invalid fines file format. Expected JSON array.");
                return;
            }

            JsonArray array = parsed.getAsJsonArray();
            // A bad entry is logged and skipped; the entries before and after it still load.
            for (JsonElement element : array) {
                try {
                    JsonObject obj = element.getAsJsonObject();
                    Fine fine = new Fine(
                            obj.get("id").getAsString(),
                            UUID.fromString(obj.get("playerId").getAsString()),
                            obj.get("playerName").getAsString(),
                            obj.get("amount").getAsInt(),
                            obj.get("reason").getAsString(),
                            obj.get("officer").getAsString(),
                            obj.get("issuedTime").getAsLong()
                    );
                    // Entries without lastReminder keep the constructor default, which is the
                    // issue time.
                    if (obj.has("lastReminder")) {
                        fine.setLastReminder(obj.get("lastReminder").getAsLong());
                    }
                    // If two entries share a playerId, the later one in the array wins.
                    fines.put(fine.getPlayerId(), fine);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped a malformed fine entry: " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            // Read and parse failures happen before the loop, so they land here with the map still
            // empty.
            plugin.getLogger().warning("Failed to load fines: " + ex.getMessage());
        }
    }

    public synchronized void saveFines() {
        try {
            JsonArray array = new JsonArray();

            // Iterates the live map; holding the instance lock keeps the snapshot consistent with
            // the other synchronized mutations.
            for (Fine fine : fines.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("id", fine.getId());
                object.addProperty("playerId", fine.getPlayerId().toString());
                object.addProperty("playerName", fine.getPlayerName());
                object.addProperty("amount", fine.getAmount());
                object.addProperty("reason", fine.getReason());
                object.addProperty("officer", fine.getOfficer());
                object.addProperty("issuedTime", fine.getIssuedTime());
                object.addProperty("lastReminder", fine.getLastReminder());
                array.add(object);
            }

            // Write to a temporary file first, then replace the real one
            File tempFile = new File(finesFile.getParentFile(), finesFile.getName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempFile.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(array, writer);
            }

            try {
                // ATOMIC_MOVE swaps the file in one step, so readers see either the old file or
                // the new one. A filesystem that cannot do this falls back to a plain replacing
                // move.
                Files.move(
                        tempFile.toPath(),
                        finesFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(
                        tempFile.toPath(),
                        finesFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
        } catch (IOException ex) {
            // In-memory fines are unchanged, so the next save writes them again.
            plugin.getLogger().warning("Failed to save fines: " + ex.getMessage());
        }
    }

    public synchronized void shutdown() {
        // The timer is cancelled first so that it cannot start another save after this final one.
        stopAutoSave();
        saveFines();
    }

    private void restartAutoSave() {
        stopAutoSave();
        long intervalSeconds = plugin.getConfigManager().getFineAutoSaveIntervalSeconds();
        // Converts seconds to ticks at 20 per second: a 300-second interval gives 6000 ticks, used
        // for both the first delay and the period.
        long intervalTicks = intervalSeconds * 20L;
        this.autoSaveTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                task -> saveFines(),
                intervalTicks,
                intervalTicks
        );
    }

    private void stopAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            // Clearing the field means a repeated stop, or the stop inside restartAutoSave, does
            // nothing.
            autoSaveTask = null;
        }
    }
}
