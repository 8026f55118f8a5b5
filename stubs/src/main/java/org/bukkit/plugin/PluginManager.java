// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's methods marked {@link org.bukkit.event.EventHandler}. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Calls every handler for the event's type, LOWEST priority first. */
    void callEvent(Event event);
}
