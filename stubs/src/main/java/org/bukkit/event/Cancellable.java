// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event;

/** An event whose action does not happen when a handler cancels it. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
