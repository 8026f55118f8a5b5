// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
