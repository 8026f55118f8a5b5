/*
 * Loads one language YAML file from the plugin data folder and turns its keys into colored chat
 * text with placeholders filled in. initialize copies any missing bundled language files, may
 * store an auto-detected language on first run, and then loads the active file; reload does the
 * same but skips the first-run step. Every string lookup goes through getRaw, then
 * applyPlaceholders, then color. languageConfig stays null until loadActiveLanguage runs, so
 * lookups made before that return their fallbacks or empty lists.
 */
package ru.quanovia.managers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.quanovia.QuanoviaPlugin;

public class LanguageManager {

    /**
     * The only codes accepted as active; ensureLanguageFiles copies one file per entry, and
     * loadActiveLanguage replaces any other code with the fallback or en_US.
     */
    private static final List<String> SUPPORTED_LANGUAGES = List.of("ru_RU", "en_US", "de_DE", "fr_FR");
    private static final String DEFAULT_LANGUAGE = "en_US";

    private final QuanoviaPlugin plugin;
    /**
     * Null until the first load; getRaw and lines both check for it.
     */
    private FileConfiguration languageConfig;
    private String activeLanguageCode = DEFAULT_LANGUAGE;

    public LanguageManager(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        ensureLanguageFiles();
        // This step must come before loading because it may write language.selected, which
        // loadActiveLanguage then reads.
        selectLanguageOnFirstRunIfNeeded();
        loadActiveLanguage();
    }

    public void reload() {
        ensureLanguageFiles();
        loadActiveLanguage();
    }

    public String getActiveLanguageCode() {
        return activeLanguageCode;
    }

    public String getPrefix() {
        // The literal is used only when the loaded file has no prefix key.
        return color(getRaw("prefix", "&8[&bLawRP&8]&r"));
    }

    public String message(String key) {
        return message(key, Collections.emptyMap());
    }

    /**
     * Keys are looked up under messages.; a missing key returns the key itself, so the text still
     * appears. For example, key fine.sent with text Fined {amount} and amount set to 50 gives the
     * prefix, a space, then Fined 50, colored.
     */
    public String message(String key, Map<String, String> placeholders) {
        String raw = getRaw("messages." + key, key);
        String formatted = applyPlaceholders(raw, placeholders);
        return getPrefix() + " " + color(formatted);
    }

    /**
     * Same lookup and substitution as message, but without the prefix.
     */
    public String messageRaw(String key, Map<String, String> placeholders) {
        String raw = getRaw("messages." + key, key);
        return color(applyPlaceholders(raw, placeholders));
    }

    public String text(String path, String fallback, Map<String, String> placeholders) {
        String raw = getRaw(path, fallback);
        return color(applyPlaceholders(raw, placeholders));
    }

    /**
     * Returns an empty list when nothing is loaded or the path holds no string list; otherwise
     * each line gets placeholders replaced and is colored.
     */
    public List<String> lines(String path, Map<String, String> placeholders) {
        if (languageConfig == null) {
            return Collections.emptyList();
        }

        List<String> source = languageConfig.getStringList(path);
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>(source.size());
        for (String line : source) {
            result.add(color(applyPlaceholders(line, placeholders)));
        }
        return result;
    }

    /**
     * Both the configured list and the built-in list are returned as they are, so color codes are
     * not translated here and callers must color each line.
     */
    public List<String> helpLines() {
        List<String> configured = languageConfig == null ? Collections.emptyList() : languageConfig.getStringList("help");
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }

        return List.of(
            "&8&m-----------------------------",
            "&b/lawrp help &7- help",
            "&b/lawrp reload &7- reload plugin",
            "&b/quanovia <player>",
            "&b/restrain <player>",
            "&b/attach <player>",
            "&b/unhandcuff <player>",
            "&b/fine <player> <amount> <reason>",
            "&b/unfine <player|uuid>",
            "&b/checkfines",
            "&b/callpolice <reason>",
            "&b/passport <player>",
            "&b/residence <player> [page]",
            "&b/third <player> [page]",
            "&8&m-----------------------------"
        );
    }

    /**
     * Returns at most one line: the first non-blank of single, do and me, in that order, or an
     * empty list if all three are missing or blank.
     */
    public List<String> roleplay(String actionKey, Map<String, String> placeholders) {
        // 1) Single line takes priority
        String singleLine = getRaw("roleplay." + actionKey + ".single", null);
        if (singleLine != null && !singleLine.isBlank()) {
            return List.of(color(applyPlaceholders(singleLine, placeholders)));
        }

        // 2) Otherwise .do, then .me
        String doLine = getRaw("roleplay." + actionKey + ".do", null);
        if (doLine != null && !doLine.isBlank()) {
            return List.of(color(applyPlaceholders(doLine, placeholders)));
        }

        String meLine = getRaw("roleplay." + actionKey + ".me", null);
        if (meLine != null && !meLine.isBlank()) {
            return List.of(color(applyPlaceholders(meLine, placeholders)));
        }

        return Collections.emptyList();
    }

    /**
     * Calls saveResource with replace false, and only for files that are missing, so edited
     * language files are kept.
     */
    private void ensureLanguageFiles() {
        for (String languageCode : SUPPORTED_LANGUAGES) {
            String resourcePath = "lang/" + languageCode + ".yml";
            File languageFile = new File(plugin.getDataFolder(), resourcePath);
            if (!languageFile.exists()) {
                plugin.saveResource(resourcePath, false);
            }
        }
    }

    /**
     * Runs only when language.selected is empty and auto-detect is on; saving the detected code
     * means later starts skip this step.
     */
    private void selectLanguageOnFirstRunIfNeeded() {
        FileConfiguration languageSettings = plugin.getConfigFilesManager().language();
        String selected = languageSettings.getString("language.selected", "").trim();
        boolean autoDetect = languageSettings.getBoolean("language.auto-detect-on-first-run", true);

        if (!selected.isEmpty() || !autoDetect) {
            return;
        }

        String detected = detectServerLanguage();
        languageSettings.set("language.selected", detected);
        plugin.getConfigFilesManager().save("language");
        plugin.getLogger().info("Plugin language was auto-selected: " + detected);
    }

    /**
     * The code is resolved in this order: selected, then detection or the fallback, then
     * normalization, then the normalized fallback if the code is unsupported, then en_US. For
     * example, a selected value of de-de becomes de_DE, is supported, loads, and is written back
     * because it differs from the stored text.
     */
    private void loadActiveLanguage() {
        FileConfiguration languageSettings = plugin.getConfigFilesManager().language();
        String requested = languageSettings.getString("language.selected", "").trim();
        // With auto-detect off, an empty choice takes the configured fallback.
        if (requested.isEmpty()) {
            requested = languageSettings.getBoolean("language.auto-detect-on-first-run", true)
                    ? detectServerLanguage()
                    : languageSettings.getString("language.fallback", DEFAULT_LANGUAGE);
        }

        String normalized = normalizeLanguageCode(requested);
        if (!SUPPORTED_LANGUAGES.contains(normalized)) {
            normalized = normalizeLanguageCode(languageSettings.getString("language.fallback", DEFAULT_LANGUAGE));
        }
        if (!SUPPORTED_LANGUAGES.contains(normalized)) {
            normalized = DEFAULT_LANGUAGE;
        }

        File languageFile = new File(plugin.getDataFolder(), "lang/" + normalized + ".yml");
        // If the chosen file is absent, the en_US path is used instead, and its existence is not
        // checked again.
        if (!languageFile.exists()) {
            plugin.getLogger().warning("Language file not found: " + languageFile.getAbsolutePath() + ". Using " + DEFAULT_LANGUAGE);
            normalized = DEFAULT_LANGUAGE;
            languageFile = new File(plugin.getDataFolder(), "lang/" + normalized + ".yml");
        }

        languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        activeLanguageCode = normalized;

        // Saves only when the resolved code differs from the stored one, so the config file is not
        // rewritten on every load.
        if (!activeLanguageCode.equals(languageSettings.getString("language.selected", "").trim())) {
            languageSettings.set("language.selected", activeLanguageCode);
            plugin.getConfigFilesManager().save("language");
        }
    }

    /**
     * Matches only on the start of the locale, so ru-RU and ru_RU both become ru_RU; any other
     * language, such as es, becomes en_US.
     */
    private String detectServerLanguage() {
        String serverLocale = readServerLocaleViaBukkit();
        if (serverLocale == null || serverLocale.isBlank()) {
            // toLanguageTag gives the hyphen form, such as en-US; the prefix checks below work for
            // both forms.
            serverLocale = Locale.getDefault().toLanguageTag();
        }

        String lower = serverLocale.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ru")) return "ru_RU";
        if (lower.startsWith("de")) return "de_DE";
        if (lower.startsWith("fr")) return "fr_FR";
        return "en_US";
    }

    /**
     * Looks up Bukkit.getLocale() reflectively; returns null if it is missing or fails.
     */
    private String readServerLocaleViaBukkit() {
        try {
            // Any exception, including a missing method, ends in the catch and returns null, so
            // the caller uses the JVM default locale.
            Method method = Bukkit.class.getMethod("getLocale");
            Object value = method.invoke(null);
            if (value instanceof String locale) {
                return locale;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Hyphens become underscores, then the language part is lowercased and the region part
     * uppercased: EN-us becomes en_US. A bare code maps to its default region, and an unknown one
     * such as pt is returned unchanged and later fails the supported check. Only the first two
     * parts are kept, so zh_Hant_TW becomes zh_HANT.
     */
    private String normalizeLanguageCode(String code) {
        if (code == null || code.isBlank()) {
            return DEFAULT_LANGUAGE;
        }

        String normalized = code.trim().replace('-', '_');
        String[] parts = normalized.split("_");
        if (parts.length == 1) {
            String lang = parts[0].toLowerCase(Locale.ROOT);
            return switch (lang) {
                case "ru" -> "ru_RU";
                case "en" -> "en_US";
                case "de" -> "de_DE";
                case "fr" -> "fr_FR";
                default -> normalized;
            };
        }

        return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
    }

    /**
     * The fallback may be null, as roleplay passes it, and it is returned as is.
     */
    private String getRaw(String path, String fallback) {
        if (languageConfig == null) {
            return fallback;
        }
        String value = languageConfig.getString(path);
        return value == null ? fallback : value;
    }

    /**
     * Both the {key} and %key% forms are replaced; null values become empty and null text becomes
     * "". With player set to Steve, Hi {player} %player% gives Hi Steve Steve. The entries are
     * applied in map order, so a value containing another placeholder may or may not be replaced.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String resolved = text == null ? "" : text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            resolved = resolved.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
            resolved = resolved.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return resolved;
    }

    /**
     * Null is passed on as an empty string, so plugin.color always gets non-null text.
     */
    private String color(String text) {
        return plugin.color(text == null ? "" : text);
    }
}
