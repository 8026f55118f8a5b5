/*
 * Keeps one YAML file per config id in a "configs" folder under the plugin data folder, copying
 * the bundled default out of the plugin jar when a file is missing. The loaded configuration is
 * held in memory. initialize registers the six known ids. Accessors load any id lazily on first
 * use. reloadAll re-reads from disk only the ids already registered, and save writes an id's
 * in-memory configuration back to its file.
 */
package ru.quanovia.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.quanovia.QuanoviaPlugin;

public class ConfigFilesManager {

    private static final String CONFIGS_DIR = "configs";
    private final QuanoviaPlugin plugin;
    /**
     * Maps id to file on disk; its key set is exactly what reloadAll re-reads.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * Maps id to the last loaded configuration. reloadAll puts a new object here, so a caller that
     * kept an older FileConfiguration reference keeps reading the old values.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();

    public ConfigFilesManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        ensureConfig("language");
        ensureConfig("quanovia");
        ensureConfig("calls");
        ensureConfig("fines");
        ensureConfig("webhook");
        ensureConfig("documents");
    }

    public void reloadAll() {
        // Ids never passed to ensureConfig are not picked up here; a new config file needs an
        // ensureConfig call first.
        for (Map.Entry<String, File> entry : files.entrySet()) {
            configs.put(entry.getKey(), YamlConfiguration.loadConfiguration(entry.getValue()));
        }
    }

    public FileConfiguration language() {
        return get("language");
    }

    public FileConfiguration quanovia() {
        return get("quanovia");
    }

    public FileConfiguration calls() {
        return get("calls");
    }

    public FileConfiguration fines() {
        return get("fines");
    }

    public FileConfiguration webhook() {
        return get("webhook");
    }

    public FileConfiguration documents() {
        return get("documents");
    }

    /**
     * Does nothing for an unregistered id. An IO failure is logged as a warning and never thrown,
     * so callers cannot tell whether the write happened.
     */
    public void save(String id) {
        File file = files.get(id);
        FileConfiguration config = configs.get(id);
        if (file == null || config == null) {
            return;
        }
        try {
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save config " + id + ".yml: " + ex.getMessage());
        }
    }

    /**
     * Lazily registers and loads an id not seen before, so the named accessors work even if
     * initialize was never called.
     */
    private FileConfiguration get(String id) {
        FileConfiguration cfg = configs.get(id);
        if (cfg != null) {
            return cfg;
        }
        ensureConfig(id);
        return configs.get(id);
    }

    private void ensureConfig(String id) {
        File configsDir = new File(plugin.getDataFolder(), CONFIGS_DIR);
        // A failure to create the folder only warns; the method goes on and tries the copy and
        // load anyway.
        if (!configsDir.exists() && !configsDir.mkdirs()) {
            plugin.getLogger().warning("Unable to create config directory: " + configsDir.getAbsolutePath());
        }
        // The jar path and the target file share the same "configs/<id>.yml" relative path, which
        // lets saveResource write exactly the file that is then loaded.
        String resourcePath = CONFIGS_DIR + "/" + id + ".yml";
        File targetFile = new File(configsDir, id + ".yml");

        if (!targetFile.exists()) {
            // With replace set to false an existing file is never overwritten, so server edits
            // survive. The copy happens only when the file is absent.
            plugin.saveResource(resourcePath, false);
        }

        // Calling this again for the same id re-reads the file and replaces both map entries.
        files.put(id, targetFile);
        configs.put(id, YamlConfiguration.loadConfiguration(targetFile));
    }
}
