// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import standin.PluginDescription;

/** The base class of a plug-in's main class; the server creates it from plugin.yml's main. */
public abstract class JavaPlugin implements Plugin {
    private final PluginDescription description;

    protected JavaPlugin() {
        description = PluginDescription.loading();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    /** plugins/&lt;name&gt;/ under the server's working folder. */
    public File getDataFolder() { return description.getDataFolder(); }
    public Logger getLogger() { return description.getLogger(); }
    public Server getServer() { return description.getServer(); }
    public PluginMeta getPluginMeta() { return description; }
    /** The command that plugin.yml declares under this name, else null. */
    public PluginCommand getCommand(String name) { return description.getCommand(name); }

    /**
     * Copies the bundled resource to the same path under the data folder; an existing file is
     * kept unless replace. Throws IllegalArgumentException when the plug-in has no such resource.
     */
    public void saveResource(String path, boolean replace) { description.saveResource(path, replace); }
}
