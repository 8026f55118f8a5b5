// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ShapedRecipe;

/** Static facade over the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * setServer below replaces a set server; Bukkit's refuses a second one with
     * UnsupportedOperationException.
     */
    public static Server getServer() { return server; }
    /** Called by the server when it starts; a newer server replaces an older one. */
    public static void setServer(Server s) { server = s; }
    private static Server s() {
        if (server == null) throw new IllegalStateException("No server is running");
        return server;
    }
    public static Player getPlayer(UUID id) { return s().getPlayer(id); }
    public static Player getPlayerExact(String name) { return s().getPlayerExact(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return s().getOnlinePlayers(); }
    public static World getWorld(String name) { return s().getWorld(name); }
    public static boolean addRecipe(ShapedRecipe recipe) { return s().addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return s().removeRecipe(key); }
    public static String getLocale() { return s().getLocale(); }
    public static CommandSender getConsoleSender() { return s().getConsoleSender(); }
}
