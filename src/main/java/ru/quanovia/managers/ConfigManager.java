/*
 * Gives typed, defaulted access to the plugin's settings. Almost every getter reads through the
 * config files manager on each call, so reloaded files take effect at once. The two exceptions are
 * cached sets: attachable block materials and commands allowed while restrained. Those sets are
 * built in the constructor, which therefore needs the config files manager to exist already, and
 * rebuilt by reload, which must run after the files are reloaded or the sets keep old values.
 * Message methods forward to the language manager. Many numeric getters clamp their result to a
 * floor.
 */
package ru.quanovia.managers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.models.RestraintType;

public class ConfigManager {

    private final QuanoviaPlugin plugin;
    /**
     * Replaced as a whole by loadAttachableBlocks, never mutated, so a reader sees either the old
     * set or the new one.
     */
    private Set<Material> attachableBlocks = Collections.emptySet();
    /**
     * Holds trimmed, lowercased entries. It is swapped as a whole on reload, like the block set.
     */
    private Set<String> allowedCommandsWhileRestrained = Collections.emptySet();

    public ConfigManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        loadCaches();
    }

    /**
     * Rebuilds only the two caches; every other getter already reads live values.
     */
    public void reload() {
        loadCaches();
    }

    public FileConfiguration quanoviaConfig() {
        return plugin.getConfigFilesManager().quanovia();
    }

    public FileConfiguration callsConfig() {
        return plugin.getConfigFilesManager().calls();
    }

    public FileConfiguration finesConfig() {
        return plugin.getConfigFilesManager().fines();
    }

    public FileConfiguration webhookConfig() {
        return plugin.getConfigFilesManager().webhook();
    }

    public FileConfiguration documentsConfig() {
        return plugin.getConfigFilesManager().documents();
    }

    private void loadCaches() {
        loadAttachableBlocks();
        loadAllowedCommands();
    }

    private void loadAttachableBlocks() {
        Set<Material> parsed = new HashSet<>();
        // A missing key yields an empty list, which leaves no attachable blocks.
        for (String name : quanoviaConfig().getStringList("attach.attachable-blocks")) {
            try {
                // Names are upper-cased before lookup: "oak_fence" becomes OAK_FENCE. An unknown
                // name throws inside valueOf, is logged, and is skipped instead of aborting the
                // whole list.
                parsed.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid block in attach.attachable-blocks: " + name);
            }
        }

        attachableBlocks = Collections.unmodifiableSet(parsed);
    }

    private void loadAllowedCommands() {
        Set<String> parsed = new HashSet<>();
        for (String cmd : quanoviaConfig().getStringList("restrictions.allowed-commands-while-restrained")) {
            // Null and blank entries are dropped. An empty prefix would pass the startsWith test
            // for every command.
            String normalized = cmd == null ? "" : cmd.trim().toLowerCase();
            if (!normalized.isEmpty()) {
                parsed.add(normalized);
            }
        }
        allowedCommandsWhileRestrained = Collections.unmodifiableSet(parsed);
    }

    public String getPrefix() {
        return plugin.getLanguageManager().getPrefix();
    }

    public String message(String key) {
        return plugin.getLanguageManager().message(key, Collections.emptyMap());
    }

    public String message(String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().message(key, placeholders);
    }

    public String messageRaw(String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().messageRaw(key, placeholders);
    }

    public List<String> roleplay(String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().roleplay(key, placeholders);
    }

    public String getQuanoviaMaterialName() {
        // Returns only a name; blank or missing values fall back to LEAD, and surrounding spaces
        // are trimmed.
        String value = quanoviaConfig().getString("general.quanovia-material", "LEAD");
        return value == null || value.isBlank() ? "LEAD" : value.trim();
    }

    public String getQuanoviaDisplayName() {
        // Unlike the material name, a blank display name is kept as is; only null falls back.
        String value = quanoviaConfig().getString("general.quanovia-name", "&6Наручники");
        return value == null ? "&6Наручники" : value;
    }

    public List<String> getQuanoviaLore() {
        // An empty or missing list falls back to a single default lore line.
        List<String> lore = quanoviaConfig().getStringList("general.quanovia-lore");
        if (lore == null || lore.isEmpty()) {
            return List.of("&7RP арест.");
        }
        return lore;
    }

    public boolean isCraftEnabled() {
        return quanoviaConfig().getBoolean("craft.enabled", true);
    }

    public List<String> getCraftShape() {
        // May be empty when the shape key is absent; no fallback is applied here.
        return quanoviaConfig().getStringList("craft.shape");
    }

    /**
     * Builds the path from the symbol: symbol "A" reads craft.ingredients.A and returns the
     * fallback when it is absent.
     */
    public String getCraftIngredient(String symbol, String fallback) {
        String value = quanoviaConfig().getString("craft.ingredients." + symbol, fallback);
        return value == null ? fallback : value;
    }

    /**
     * PlayerInteractListener compares this value with the arrester-to-target distance in blocks.
     */
    public double getUseDistance() {
        return quanoviaConfig().getDouble("general.use-distance", 3.0);
    }

    public double getRoleplayRadius() {
        return quanoviaConfig().getDouble("general.roleplay-radius", 50.0);
    }

    public boolean isCommandRequiresQuanoviaItem() {
        return quanoviaConfig().getBoolean("general.command-requires-quanovia-item", true);
    }

    public double getStandStillWindowSeconds() {
        return quanoviaConfig().getDouble("handcuff-conditions.stand-still-window-seconds", 3.0);
    }

    public double getStandStillMaxDistance() {
        return quanoviaConfig().getDouble("handcuff-conditions.stand-still-max-distance", 2.0);
    }

    public double getMovingHealthThreshold() {
        return quanoviaConfig().getDouble("handcuff-conditions.moving-health-threshold", 4.0);
    }

    public double getMovementSampleMinDistance() {
        return quanoviaConfig().getDouble("handcuff-conditions.movement-sample-min-distance", 0.08);
    }

    public boolean isFollowEnabled() {
        return quanoviaConfig().getBoolean("follow.enabled", true);
    }

    public long getFollowIntervalTicks() {
        // Floored at 1 tick, so a value of 0 or below in the file still yields an interval of at
        // least one tick.
        return Math.max(1L, quanoviaConfig().getLong("follow.interval-ticks", 8L));
    }

    public double getFollowBehindDistance() {
        return quanoviaConfig().getDouble("follow.behind-distance", 0.9);
    }

    public double getFollowTeleportMinDistance() {
        return quanoviaConfig().getDouble("follow.teleport-min-distance", 1.1);
    }

    public double getAttachRadius() {
        return quanoviaConfig().getDouble("attach.radius", 1.0);
    }

    public double getAttachLookDistance() {
        return quanoviaConfig().getDouble("attach.max-look-distance", 5.0);
    }

    public long getAttachWarnCooldownMs() {
        // Negative values become 0; there is no upper bound.
        return Math.max(0L, quanoviaConfig().getLong("attach.out-of-radius-message-cooldown-ms", 1200L));
    }

    public boolean isAttachableBlock(Material material) {
        // Reads the cached set, so edits to the file are seen only after reload.
        return attachableBlocks.contains(material);
    }

    public long getEscapeAttemptCooldownMs() {
        // Floored at 10 ms; a configured 0 becomes 10.
        return Math.max(10L, quanoviaConfig().getLong("escape.attempt-cooldown-ms", 45L));
    }

    public boolean shouldNotifyArresterOnEscapeAttempt() {
        return quanoviaConfig().getBoolean("escape.notify-arrester", true);
    }

    public int getEscapeProgressNotifyEveryClicks() {
        // Floored at 1, so a configured 0 or negative count still yields at least one click.
        return Math.max(1, quanoviaConfig().getInt("escape.notify-target-progress-every-clicks", 40));
    }

    public int getRequiredEscapeClicks(RestraintType type) {
        String path = type == RestraintType.QUANOVIA
                ? "escape.quanovia.required-clicks"
                : "escape.restrain.required-clicks";
        // Every type other than QUANOVIA uses the restrain keys. The defaults are 350 clicks for
        // quanovia and 120 otherwise, with a minimum of 1.
        return Math.max(1, quanoviaConfig().getInt(path, type == RestraintType.QUANOVIA ? 350 : 120));
    }

    /**
     * Uses the same type split as the required clicks. Defaults are 0.05 for QUANOVIA and 0.45
     * otherwise; negatives are clamped to 0, with no upper cap.
     */
    public double getEscapeChancePercent(RestraintType type) {
        String path = type == RestraintType.QUANOVIA
                ? "escape.quanovia.chance-per-attempt-percent"
                : "escape.restrain.chance-per-attempt-percent";
        return Math.max(0.0, quanoviaConfig().getDouble(path, type == RestraintType.QUANOVIA ? 0.05 : 0.45));
    }

    public boolean canBreakBlocks() {
        return quanoviaConfig().getBoolean("restrictions.can-break-blocks", false);
    }

    public boolean canPlaceBlocks() {
        return quanoviaConfig().getBoolean("restrictions.can-place-blocks", false);
    }

    public boolean canAttack() {
        return quanoviaConfig().getBoolean("restrictions.can-attack", false);
    }

    public boolean canUseItems() {
        return quanoviaConfig().getBoolean("restrictions.can-use-items", false);
    }

    public boolean canDropItems() {
        return quanoviaConfig().getBoolean("restrictions.can-drop-items", false);
    }

    public boolean canOpenInventory() {
        return quanoviaConfig().getBoolean("restrictions.can-open-inventory", false);
    }

    public boolean canRunCommands() {
        return quanoviaConfig().getBoolean("restrictions.can-run-commands", false);
    }

    public boolean isForceAdventureWhileRestrained() {
        return quanoviaConfig().getBoolean("restrictions.force-adventure-mode", true);
    }

    public double getRestrainedWalkSpeed() {
        // Returned unclamped, exactly as configured.
        return quanoviaConfig().getDouble("restrictions.walk-speed-while-restrained", 0.08);
    }

    /**
     * Null or blank input is never allowed.
     */
    public boolean isCommandAllowedWhileRestrained(String rawCommand) {
        if (rawCommand == null) {
            return false;
        }

        // Normalizing the same way as the cached entries keeps the comparison case-insensitive: "
        // /MSG Bob " becomes "/msg bob".
        String normalized = rawCommand.trim().toLowerCase();
        if (normalized.isEmpty()) {
            return false;
        }

        for (String allowed : allowedCommandsWhileRestrained) {
            // Matching is by prefix, so an entry "/msg" allows "/msg bob hi" and any other command
            // text that begins with "/msg".
            if (normalized.startsWith(allowed)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPoliceCallEnabled() {
        return callsConfig().getBoolean("calls.enabled", true);
    }

    public int getPoliceCallCooldownSeconds() {
        // Negative cooldowns become 0.
        return Math.max(0, callsConfig().getInt("calls.cooldown-seconds", 120));
    }

    public int getPoliceCallMinMessageLength() {
        return Math.max(1, callsConfig().getInt("calls.min-message-length", 4));
    }

    public int getPoliceCallMaxMessageLength() {
        // The maximum never drops below the minimum: with min 10 and max 5 configured, this
        // returns 10.
        return Math.max(getPoliceCallMinMessageLength(), callsConfig().getInt("calls.max-message-length", 160));
    }

    public String getPoliceNotifyPermission() {
        String value = callsConfig().getString("calls.notify-permission", "lawrp.calls.receive");
        // Only a missing or null value falls back to the default permission; a blank string is
        // returned as is.
        return value == null ? "lawrp.calls.receive" : value;
    }

    public String getCallDisplayName() {
        String value = callsConfig().getString("calls.display-name", "Полиция");
        // Blank names fall back to the default, and surrounding spaces are trimmed.
        return value == null || value.isBlank() ? "Полиция" : value.trim();
    }

    // Fines
    public boolean isFinesEnabled() {
        return finesConfig().getBoolean("fines.enabled", true);
    }

    public List<String> getAllowedFineReasons() {
        // An empty list means isFineReasonAllowed rejects every reason.
        return finesConfig().getStringList("fines.allowed-reasons");
    }

    public boolean isFineReasonAllowed(String reason) {
        // Compared case-insensitively against each configured reason; a null reason matches
        // nothing and returns false.
        for (String configured : getAllowedFineReasons()) {
            if (configured.equalsIgnoreCase(reason)) {
                return true;
            }
        }
        return false;
    }

    public String getFineStorageFileName() {
        String value = finesConfig().getString("fines.storage.file", "fines.json");
        // Blank or missing values fall back to fines.json.
        return value == null || value.isBlank() ? "fines.json" : value.trim();
    }

    public long getFineAutoSaveIntervalSeconds() {
        // Floored at 10 seconds, so a configured 0 or 5 becomes 10.
        return Math.max(10L, finesConfig().getLong("fines.storage.auto-save-interval-seconds", 300L));
    }

    public boolean isFineRemindersEnabled() {
        return finesConfig().getBoolean("fines.reminders.enabled", true);
    }

    public long getFineReminderCheckIntervalSeconds() {
        // Floored at 1 second.
        return Math.max(1L, finesConfig().getLong("fines.reminders.check-interval-seconds", 60L));
    }

    public ConfigurationSection getFineReminderStagesSection() {
        // Returns null when the stages path is absent or is not a section, so callers must handle
        // null.
        return finesConfig().getConfigurationSection("fines.reminders.stages");
    }

    // Documents
    public boolean isDocumentsEnabled() {
        return documentsConfig().getBoolean("documents.enabled", true);
    }

    public String getDocumentsStorageFileName() {
        String value = documentsConfig().getString("documents.storage.file", "documents.yml");
        return value == null || value.isBlank() ? "documents.yml" : value.trim();
    }

    public long getDocumentsAutoSaveIntervalSeconds() {
        // Floored at 10 seconds, like the fines auto-save.
        return Math.max(10L, documentsConfig().getLong("documents.storage.auto-save-interval-seconds", 300L));
    }

    public boolean isDocumentsSaveOnQuit() {
        // DocumentListener reads this on every quit to decide whether to save.
        return documentsConfig().getBoolean("documents.storage.save-on-quit", true);
    }

    public long getDocumentsRequestTimeoutSeconds() {
        // Floored at 5 seconds; with the default 30, a request times out after 30 seconds.
        return Math.max(5L, documentsConfig().getLong("documents.requests.timeout-seconds", 30L));
    }

    public double getDocumentsRequestMaxDistance() {
        // Floored at 1.0 block, so a configured 0 becomes 1.0.
        return Math.max(1.0, documentsConfig().getDouble("documents.requests.max-distance", 8.0));
    }

    public int getDocumentsMaxResidences() {
        return documentsConfig().getInt("documents.residence.max-per-player", 5);
    }

    public boolean isDocumentsSoundEnabled() {
        return documentsConfig().getBoolean("documents.sound-effects.enabled", true);
    }

    public String getDocumentSound(String key) {
        // A key of "request" reads documents.sound-effects.request. Missing values give an empty
        // string, and present ones are trimmed.
        String value = documentsConfig().getString("documents.sound-effects." + key, "");
        return value == null ? "" : value.trim();
    }
}
