// Stand-in for the Paper API: written from the plug-in's calls alone.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says about a plug-in. */
public interface PluginMeta {
    String getVersion();
}
