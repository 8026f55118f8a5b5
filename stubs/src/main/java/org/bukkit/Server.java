// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;

/** The running server as the plug-in sees it. */
public interface Server {
    PluginManager getPluginManager();
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Collection<? extends Player> getOnlinePlayers();
    World getWorld(String name);
    /** Registers a recipe; throws IllegalStateException when its key is already registered. */
    boolean addRecipe(ShapedRecipe recipe);
    boolean removeRecipe(NamespacedKey key);
    String getLocale();
    CommandSender getConsoleSender();
}
