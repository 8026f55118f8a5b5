// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {
    /** The name from plugin.yml. */
    String getName();
}
