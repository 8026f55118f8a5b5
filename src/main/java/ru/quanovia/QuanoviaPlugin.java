/*
 * Bootstraps the plugin: onEnable builds each manager in a fixed order, then registers listeners,
 * commands and a shaped crafting recipe, and exposes the managers through getters and a static
 * instance. The configured handcuff material and a persistent-data key together define the special
 * quanovia item. createQuanoviaItem tags stacks with that key, and isQuanovia recognises them by
 * material plus key. reloadPluginConfig re-reads the config files, then language, main config and
 * material, pushes the new settings into each manager, and rebuilds the recipe last so it reflects
 * the fresh item. onDisable shuts the managers down and skips any that were never created.
 */
package ru.quanovia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.quanovia.commands.AttachCommand;
import ru.quanovia.commands.CheckFinesCommand;
import ru.quanovia.commands.CreatePassportDocCommand;
import ru.quanovia.commands.CreateResidenceDocCommand;
import ru.quanovia.commands.CreateThirdDocCommand;
import ru.quanovia.commands.DocumentAcceptDeclineCommand;
import ru.quanovia.commands.DocumentShowCommand;
import ru.quanovia.commands.FineCommand;
import ru.quanovia.commands.QuanoviaCommand;
import ru.quanovia.commands.LawRPCommand;
import ru.quanovia.commands.PoliceCallCommand;
import ru.quanovia.commands.ReloadCommand;
import ru.quanovia.commands.RestrainCommand;
import ru.quanovia.commands.UnfineCommand;
import ru.quanovia.commands.UnhandcuffCommand;
import ru.quanovia.discord.DiscordWebhookService;
import ru.quanovia.documents.DocumentManager;
import ru.quanovia.documents.DocumentRequestManager;
import ru.quanovia.documents.models.DocumentType;
import ru.quanovia.fines.FineManager;
import ru.quanovia.fines.FinesReminderTask;
import ru.quanovia.listeners.DocumentListener;
import ru.quanovia.listeners.EscapeListener;
import ru.quanovia.listeners.PlayerActionListener;
import ru.quanovia.listeners.PlayerInteractListener;
import ru.quanovia.listeners.PlayerMoveListener;
import ru.quanovia.managers.ConfigFilesManager;
import ru.quanovia.managers.ConfigManager;
import ru.quanovia.managers.HandcuffManager;
import ru.quanovia.managers.LanguageManager;

public class QuanoviaPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null until the plugin is enabled.
     */
    private static QuanoviaPlugin instance;
    /**
     * Name of the single crafting recipe; reusing the same key lets registerRecipe remove and
     * replace it on every reload.
     */
    private static final String RECIPE_KEY = "lawrp_quanovia";

    private HandcuffManager handcuffManager;
    private ConfigFilesManager configFilesManager;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DiscordWebhookService discordWebhookService;
    private FineManager fineManager;
    private FinesReminderTask finesReminderTask;
    private DocumentManager documentManager;
    private DocumentRequestManager documentRequestManager;
    /**
     * Resolved from config by loadHandcuffMaterial, falling back to LEAD; item creation and
     * isQuanovia both read it, so it must be set before either runs.
     */
    private Material handcuffMaterial;
    private NamespacedKey quanoviaItemKey;
    /**
     * Parses text carrying section-sign colour codes, which is why color converts ampersands
     * before deserializing.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();

    @Override
    public void onEnable() {
        instance = this;

        // A failed mkdirs only logs a warning, and enabling continues.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Unable to create plugin directory: " + getDataFolder().getAbsolutePath());
        }

        // Config files come first because the language and config managers below read from them.
        this.configFilesManager = new ConfigFilesManager(this);
        configFilesManager.initialize();

        // Created before any item is built, since createQuanoviaItem and isQuanovia both depend
        // on this key.
        this.quanoviaItemKey = new NamespacedKey(this, "quanovia_item");

        this.languageManager = new LanguageManager(this);
        languageManager.initialize();

        this.configManager = new ConfigManager(this);
        // Needs configManager, so it must follow its construction, and the material must exist
        // before any item is built.
        loadHandcuffMaterial();

        this.handcuffManager = new HandcuffManager(this);
        this.discordWebhookService = new DiscordWebhookService(this);
        this.fineManager = new FineManager(this);
        // Stored fines are loaded here, before the reminder task below is started.
        fineManager.loadFines();
        this.finesReminderTask = new FinesReminderTask(this);
        finesReminderTask.start();
        this.documentManager = new DocumentManager(this);
        documentManager.loadData();
        this.documentRequestManager = new DocumentRequestManager(this);

        // Listeners and commands are registered only after every manager exists, since each
        // receives this plugin and can reach the managers through its getters.
        registerListeners();
        registerCommands();
        // Runs last because the recipe result comes from createQuanoviaItem, which needs both the
        // material and the item key.
        registerRecipe();

        getLogger().info("LawRPPlugin v" + getPluginMeta().getVersion() + " enabled.");
        getLogger().info("Target platform: Paper/Folia 1.21.1 - 1.21.11");
        getLogger().info("Active language: " + languageManager.getActiveLanguageCode());
    }

    @Override
    public void onDisable() {
        // Each null check covers an onEnable that stopped partway and left later managers unset.
        if (handcuffManager != null) {
            handcuffManager.shutdown();
        }
        if (finesReminderTask != null) {
            finesReminderTask.stop();
        }
        if (fineManager != null) {
            fineManager.shutdown();
        }
        if (documentManager != null) {
            documentManager.shutdown();
        }
        getLogger().info("LawRPPlugin disabled.");
    }

    public void reloadPluginConfig() {
        // Files are reloaded first so every later step reads their new contents.
        configFilesManager.reloadAll();
        languageManager.reload();
        configManager.reload();
        // The material can change on reload; items tagged earlier under another material then fail
        // isQuanovia, because it compares against the current material.
        loadHandcuffMaterial();
        handcuffManager.reloadSettings();
        discordWebhookService.reloadSettings();
        if (fineManager != null) {
            fineManager.reloadSettings();
        }
        if (finesReminderTask != null) {
            finesReminderTask.reloadSettings();
        }
        if (documentManager != null) {
            // Settings are refreshed before the stored documents are loaded again.
            documentManager.reloadSettings();
            documentManager.loadData();
        }
        // Rebuilt last so the recipe result uses the reloaded material, name and lore; with
        // crafting disabled in config, this only removes the old recipe.
        registerRecipe();
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PlayerInteractListener(this), this);
        pm.registerEvents(new PlayerMoveListener(this), this);
        pm.registerEvents(new PlayerActionListener(this), this);
        pm.registerEvents(new EscapeListener(this), this);
        pm.registerEvents(new DocumentListener(this), this);
    }

    /**
     * getCommand returns null for a name absent from the plugin descriptor, so each binding is
     * guarded and a missing command is skipped silently rather than failing enable.
     */
    private void registerCommands() {
        if (getCommand("quanovia") != null) {
            getCommand("quanovia").setExecutor(new QuanoviaCommand(this));
        }
        if (getCommand("restrain") != null) {
            getCommand("restrain").setExecutor(new RestrainCommand(this));
        }
        if (getCommand("attach") != null) {
            getCommand("attach").setExecutor(new AttachCommand(this));
        }
        if (getCommand("unhandcuff") != null) {
            getCommand("unhandcuff").setExecutor(new UnhandcuffCommand(this));
        }
        if (getCommand("callpolice") != null) {
            getCommand("callpolice").setExecutor(new PoliceCallCommand(this));
        }
        if (getCommand("fine") != null) {
            getCommand("fine").setExecutor(new FineCommand(this));
        }
        if (getCommand("unfine") != null) {
            getCommand("unfine").setExecutor(new UnfineCommand(this));
        }
        if (getCommand("checkfines") != null) {
            getCommand("checkfines").setExecutor(new CheckFinesCommand(this));
        }
        if (getCommand("hcreload") != null) {
            getCommand("hcreload").setExecutor(new ReloadCommand(this));
        }
        if (getCommand("lawrp") != null) {
            getCommand("lawrp").setExecutor(new LawRPCommand(this));
        }
        // Both lawrp and lawrphelp run LawRPCommand, each with its own instance.
        if (getCommand("lawrphelp") != null) {
            getCommand("lawrphelp").setExecutor(new LawRPCommand(this));
        }
        if (getCommand("passport") != null) {
            // The three show commands share one class, told apart by the DocumentType passed in.
            getCommand("passport").setExecutor(new DocumentShowCommand(this, DocumentType.PASSPORT));
        }
        if (getCommand("residence") != null) {
            getCommand("residence").setExecutor(new DocumentShowCommand(this, DocumentType.RESIDENCE));
        }
        if (getCommand("third") != null) {
            getCommand("third").setExecutor(new DocumentShowCommand(this, DocumentType.THIRD));
        }
        if (getCommand("createpassport") != null) {
            getCommand("createpassport").setExecutor(new CreatePassportDocCommand(this));
        }
        if (getCommand("createresidence") != null) {
            getCommand("createresidence").setExecutor(new CreateResidenceDocCommand(this));
        }
        if (getCommand("createthird") != null) {
            getCommand("createthird").setExecutor(new CreateThirdDocCommand(this));
        }
        // A single executor instance serves both the accept and the decline command.
        DocumentAcceptDeclineCommand documentAcceptDeclineCommand = new DocumentAcceptDeclineCommand(this);
        if (getCommand("doc-accept") != null) {
            getCommand("doc-accept").setExecutor(documentAcceptDeclineCommand);
        }
        if (getCommand("doc-decline") != null) {
            getCommand("doc-decline").setExecutor(documentAcceptDeclineCommand);
        }
    }

    private void loadHandcuffMaterial() {
        String matName = configManager.getQuanoviaMaterialName();
        try {
            // Uppercased with Locale.ROOT so a config value such as "lead" maps to LEAD under any
            // server locale; an unknown name throws and falls back to LEAD.
            handcuffMaterial = Material.valueOf(matName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid quanovia material in config: " + matName + ", using LEAD");
            handcuffMaterial = Material.LEAD;
        }
    }

    private void registerRecipe() {
        NamespacedKey key = new NamespacedKey(this, RECIPE_KEY);
        // Removed first so a reload neither clashes with the recipe registered earlier nor keeps
        // it once crafting is disabled.
        Bukkit.removeRecipe(key);

        if (!configManager.isCraftEnabled()) {
            return;
        }

        ItemStack item = createQuanoviaItem();
        ShapedRecipe recipe = new ShapedRecipe(key, item);
        List<String> shape = configManager.getCraftShape();

        // A shape list with fewer than three rows falls back to the whole default ICI/HTH/ICI
        // grid, so a two-row list gives the default recipe, not a two-row one; rows beyond the
        // third are ignored.
        recipe.shape(
                shape.size() >= 3 ? shape.get(0) : "ICI",
                shape.size() >= 3 ? shape.get(1) : "HTH",
                shape.size() >= 3 ? shape.get(2) : "ICI"
        );

        // Each symbol reads its material from config under the symbol's letter, with the given
        // default; a blank or unknown name leaves that symbol without an ingredient.
        registerRecipeIngredient(recipe, 'I', configManager.getCraftIngredient("I", "IRON_INGOT"));
        registerRecipeIngredient(recipe, 'C', configManager.getCraftIngredient("C", "IRON_BARS"));
        registerRecipeIngredient(recipe, 'H', configManager.getCraftIngredient("H", "IRON_NUGGET"));
        registerRecipeIngredient(recipe, 'T', configManager.getCraftIngredient("T", "TRIPWIRE_HOOK"));

        // A failure to add is logged rather than thrown, so enable or reload carries on without
        // the recipe.
        try {
            Bukkit.addRecipe(recipe);
            getLogger().info("Craft recipe for quanovia registered.");
        } catch (Exception e) {
            getLogger().warning("Failed to register quanovia recipe: " + e.getMessage());
        }
    }

    private void registerRecipeIngredient(ShapedRecipe recipe, char symbol, String materialName) {
        // A null or blank name skips the symbol silently; only a non-blank name that matches no
        // Material is logged.
        if (materialName == null || materialName.isBlank()) {
            return;
        }

        try {
            Material material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
            recipe.setIngredient(symbol, new RecipeChoice.MaterialChoice(material));
        } catch (IllegalArgumentException ex) {
            getLogger().warning("Invalid recipe ingredient material: " + materialName + " for symbol " + symbol);
        }
    }

    /**
     * Builds the tagged quanovia item from current config; if the item has no meta, it is
     * returned untagged and isQuanovia will reject it.
     */
    public ItemStack createQuanoviaItem() {
        // Stack size is one.
        ItemStack item = new ItemStack(handcuffMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Config strings pass through color first, so "&cCuffs" becomes "§cCuffs" and
            // deserializes to the red text "Cuffs".
            meta.displayName(legacySerializer.deserialize(color(configManager.getQuanoviaDisplayName())));

            List<Component> lore = new ArrayList<>();
            for (String line : configManager.getQuanoviaLore()) {
                lore.add(legacySerializer.deserialize(color(line)));
            }
            meta.lore(lore);

            // This marker byte, not the material or name, is what isQuanovia checks, so renamed
            // or re-lored items still count and plain items of the same material never do.
            meta.getPersistentDataContainer().set(quanoviaItemKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Recognises items by the current material plus the presence of the marker key; the stored
     * byte value itself is never read.
     */
    public boolean isQuanovia(ItemStack item) {
        if (item == null || item.getType() != handcuffMaterial) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(quanoviaItemKey, PersistentDataType.BYTE);
    }

    /**
     * Returns false for a null player; otherwise it scans every slot getContents returns and stops
     * at the first tagged item.
     */
    public boolean hasQuanoviaInInventory(Player player) {
        if (player == null) {
            return false;
        }
        // Null slots are fine here because isQuanovia returns false for null.
        for (ItemStack content : player.getInventory().getContents()) {
            if (isQuanovia(content)) {
                return true;
            }
        }
        return false;
    }

    public Material getHandcuffMaterial() {
        return handcuffMaterial;
    }

    /**
     * Replaces every ampersand, not just those before colour codes, so a literal "&" in config
     * also becomes a section sign; null yields an empty string, which deserializes to empty text.
     */
    public String color(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('&', '§');
    }

    /**
     * Static access for code that is not handed a plugin reference.
     */
    public static QuanoviaPlugin getInstance() {
        return instance;
    }

    public HandcuffManager getHandcuffManager() {
        return handcuffManager;
    }

    public ConfigFilesManager getConfigFilesManager() {
        return configFilesManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DiscordWebhookService getDiscordWebhookService() {
        return discordWebhookService;
    }

    public FineManager getFineManager() {
        return fineManager;
    }

    public DocumentManager getDocumentManager() {
        return documentManager;
    }

    public DocumentRequestManager getDocumentRequestManager() {
        return documentRequestManager;
    }
}
