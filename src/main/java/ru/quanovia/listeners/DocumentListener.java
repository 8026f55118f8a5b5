/*
 * Runs on each player quit: drops that player's pending document requests by UUID, then saves
 * document data through the document manager if the documents config enables save-on-quit.
 */
package ru.quanovia.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.quanovia.QuanoviaPlugin;

public class DocumentListener implements Listener {

    private final QuanoviaPlugin plugin;

    public DocumentListener(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Requests are cleared on every quit, whatever the save-on-quit setting is.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clear pending document requests
        plugin.getDocumentRequestManager().clearRequestsForPlayer(event.getPlayer().getUniqueId());

        // Save document data on quit if enabled
        if (plugin.getConfigManager().isDocumentsSaveOnQuit()) {
            plugin.getDocumentManager().saveData();
        }
    }
}
