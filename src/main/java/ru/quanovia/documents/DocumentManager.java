/*
 * Keeps each player's passport, residence permits and third-department ID in memory, keyed by
 * player UUID, and mirrors them to a YAML file in the plugin data folder. reloadSettings finds or
 * creates that file, parses it into dataConfig and restarts the periodic save. loadData then
 * rebuilds the three maps from dataConfig, so it depends on reloadSettings having run first. Every
 * create or add call writes the whole store back through saveData, as do the scheduled task and
 * shutdown.
 */
package ru.quanovia.documents;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.documents.models.Passport;
import ru.quanovia.documents.models.ResidencePermit;
import ru.quanovia.documents.models.ThirdDepartmentId;

public class DocumentManager {
    private final QuanoviaPlugin plugin;
    /**
     * One passport per player; a second createPassport for the same UUID replaces the first.
     */
    private final Map<UUID, Passport> passports = new ConcurrentHashMap<>();
    /**
     * Permits per player in insertion order; that order is the page order the viewer pages
     * through.
     */
    private final Map<UUID, List<ResidencePermit>> residences = new ConcurrentHashMap<>();
    private final Map<UUID, ThirdDepartmentId> thirdDepartments = new ConcurrentHashMap<>();
    private File dataFile;
    /**
     * In-memory YAML tree for dataFile; saveData rewrites its document sections from the maps
     * before writing it out.
     */
    private FileConfiguration dataConfig;
    /**
     * Handle of the repeating save; null when documents are disabled or after shutdown.
     */
    private ScheduledTask autoSaveTask;

    /**
     * dataConfig exists once construction ends, but the maps stay empty until loadData is called.
     */
    public DocumentManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
        reloadSettings();
    }

    /**
     * Re-reads the storage file name from the config manager, so a reload can switch files. The
     * maps are not reloaded here, so the next saveData writes the current in-memory documents into
     * whichever file is now configured.
     */
    public synchronized void reloadSettings() {
        // A failed mkdirs is only logged; the createNewFile below will then fail and be logged as
        // well.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Unable to create plugin directory: " + plugin.getDataFolder().getAbsolutePath());
        }

        dataFile = new File(plugin.getDataFolder(), plugin.getConfigManager().getDocumentsStorageFileName());
        if (!dataFile.exists()) {
            try {
                // Creates any subdirectories contained in the configured file name before the file
                // itself.
                if (dataFile.getParentFile() != null && !dataFile.getParentFile().exists()) {
                    dataFile.getParentFile().mkdirs();
                }
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create documents storage file: " + e.getMessage());
            }
        }

        // A missing or empty file gives an empty configuration, so loadData finds no sections and
        // leaves all maps empty.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Runs after dataFile and dataConfig are assigned so the repeating save targets the new
        // file.
        restartAutoSave();
    }

    /**
     * Clears the maps first so entries no longer in the file do not survive a reload. Missing
     * fields fall back to an empty string or 0, and a malformed UUID key skips only that entry,
     * with a warning.
     */
    public synchronized void loadData() {
        passports.clear();
        residences.clear();
        thirdDepartments.clear();

        ConfigurationSection passportsSection = dataConfig.getConfigurationSection("passports");
        if (passportsSection != null) {
            for (String uuidString : passportsSection.getKeys(false)) {
                try {
                    // Throws IllegalArgumentException for a malformed key, which the catch below
                    // turns into a warning.
                    UUID uuid = UUID.fromString(uuidString);
                    String path = "passports." + uuidString + ".";
                    Passport passport = new Passport(
                            uuid,
                            dataConfig.getString(path + "nickname", ""),
                            dataConfig.getString(path + "lastname", ""),
                            dataConfig.getString(path + "firstname", ""),
                            dataConfig.getInt(path + "age", 0),
                            dataConfig.getString(path + "race", ""),
                            dataConfig.getInt(path + "height", 0),
                            dataConfig.getInt(path + "weight", 0)
                    );
                    passports.put(uuid, passport);
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Invalid passport UUID in documents file: " + uuidString);
                }
            }
        }

        ConfigurationSection residenceRoot = dataConfig.getConfigurationSection("residences");
        if (residenceRoot != null) {
            for (String uuidString : residenceRoot.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    ConfigurationSection playerSection = residenceRoot.getConfigurationSection(uuidString);
                    // A UUID key holding a plain value instead of a section is skipped without a
                    // warning.
                    if (playerSection == null) continue;

                    List<ResidencePermit> list = new ArrayList<>();
                    // Index keys are read in file order and their numeric values are never parsed,
                    // so keys "0" and "5" simply give a two-element list.
                    for (String index : playerSection.getKeys(false)) {
                        String path = "residences." + uuidString + "." + index + ".";
                        list.add(new ResidencePermit(
                                uuid,
                                dataConfig.getString(path + "lastname", ""),
                                dataConfig.getString(path + "firstname", ""),
                                dataConfig.getInt(path + "size", 0),
                                dataConfig.getInt(path + "x", 0),
                                dataConfig.getInt(path + "y", 0),
                                dataConfig.getInt(path + "z", 0)
                        ));
                    }
                    // A player section with no entries stores an empty list, which hasResidence
                    // still reports as false.
                    residences.put(uuid, list);
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Invalid residence UUID in documents file: " + uuidString);
                }
            }
        }

        ConfigurationSection thirdSection = dataConfig.getConfigurationSection("third");
        if (thirdSection != null) {
            for (String uuidString : thirdSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    String path = "third." + uuidString + ".";
                    ThirdDepartmentId third = new ThirdDepartmentId(
                            uuid,
                            dataConfig.getString(path + "lastname", ""),
                            dataConfig.getString(path + "firstname", ""),
                            dataConfig.getString(path + "rank", "")
                    );
                    thirdDepartments.put(uuid, third);
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Invalid third-department UUID in documents file: " + uuidString);
                }
            }
        }
    }

    /**
     * Removing the three sections first makes deleted in-memory entries disappear from the file,
     * while other top-level keys in the file are kept. A failed write is only logged and the maps
     * are left as they are.
     */
    public synchronized void saveData() {
        dataConfig.set("passports", null);
        dataConfig.set("residences", null);
        dataConfig.set("third", null);

        for (Map.Entry<UUID, Passport> entry : passports.entrySet()) {
            String path = "passports." + entry.getKey() + ".";
            Passport p = entry.getValue();
            dataConfig.set(path + "nickname", p.getNickname());
            dataConfig.set(path + "lastname", p.getLastname());
            dataConfig.set(path + "firstname", p.getFirstname());
            dataConfig.set(path + "age", p.getAge());
            dataConfig.set(path + "race", p.getRace());
            dataConfig.set(path + "height", p.getHeight());
            dataConfig.set(path + "weight", p.getWeight());
        }

        for (Map.Entry<UUID, List<ResidencePermit>> entry : residences.entrySet()) {
            // The index restarts at 0 for each player, so two permits are written as
            // residences.<uuid>.0 and residences.<uuid>.1, the order loadData reads back.
            int index = 0;
            for (ResidencePermit r : entry.getValue()) {
                String path = "residences." + entry.getKey() + "." + index + ".";
                dataConfig.set(path + "lastname", r.getLastname());
                dataConfig.set(path + "firstname", r.getFirstname());
                dataConfig.set(path + "size", r.getSize());
                dataConfig.set(path + "x", r.getX());
                dataConfig.set(path + "y", r.getY());
                dataConfig.set(path + "z", r.getZ());
                index++;
            }
        }

        for (Map.Entry<UUID, ThirdDepartmentId> entry : thirdDepartments.entrySet()) {
            String path = "third." + entry.getKey() + ".";
            ThirdDepartmentId t = entry.getValue();
            dataConfig.set(path + "lastname", t.getLastname());
            dataConfig.set(path + "firstname", t.getFirstname());
            dataConfig.set(path + "rank", t.getRank());
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save documents: " + e.getMessage());
        }
    }

    /**
     * Stops the repeating save, then writes one final time.
     */
    public synchronized void shutdown() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        saveData();
    }

    // ===== ПАСПОРТ =====
    public void createPassport(UUID owner, String nickname, String lastname, String firstname, int age, String race, int height, int weight) {
        // Every create writes the entire file, not just the new entry.
        passports.put(owner, new Passport(owner, nickname, lastname, firstname, age, race, height, weight));
        saveData();
    }

    public Passport getPassport(UUID owner) {
        return passports.get(owner);
    }

    public boolean hasPassport(UUID owner) {
        return passports.containsKey(owner);
    }

    // ===== ВНЖ =====
    public synchronized void addResidence(UUID owner, String lastname, String firstname, int size, int x, int y, int z) {
        // The first permit creates the player's list. Later ones are appended, so a new permit
        // becomes the last page.
        residences.computeIfAbsent(owner, ignored -> new ArrayList<>())
                .add(new ResidencePermit(owner, lastname, firstname, size, x, y, z));
        saveData();
    }

    public List<ResidencePermit> getResidences(UUID owner) {
        // Returns a copy, so callers cannot change the stored list; an unknown owner gets an empty
        // list.
        return new ArrayList<>(residences.getOrDefault(owner, List.of()));
    }

    public int getResidenceCount(UUID owner) {
        return residences.getOrDefault(owner, List.of()).size();
    }

    public boolean hasResidence(UUID owner) {
        return getResidenceCount(owner) > 0;
    }

    // ===== III ОТДЕЛЕНИЕ =====
    public void createThirdDepartment(UUID owner, String lastname, String firstname, String rank) {
        thirdDepartments.put(owner, new ThirdDepartmentId(owner, lastname, firstname, rank));
        saveData();
    }

    public ThirdDepartmentId getThirdDepartment(UUID owner) {
        return thirdDepartments.get(owner);
    }

    public boolean hasThirdDepartment(UUID owner) {
        return thirdDepartments.containsKey(owner);
    }

    /**
     * Cancels any previous task so repeated reloads never leave two saves running. With documents
     * disabled, no task is scheduled and data is saved only on changes and shutdown.
     */
    private void restartAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }

        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            return;
        }

        long intervalSeconds = plugin.getConfigManager().getDocumentsAutoSaveIntervalSeconds();
        // Converts seconds to server ticks at 20 per second; for example, 300 s becomes 6000
        // ticks, used both as the first delay and as the period.
        long intervalTicks = intervalSeconds * 20L;
        autoSaveTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> saveData(), intervalTicks, intervalTicks);
    }
}
