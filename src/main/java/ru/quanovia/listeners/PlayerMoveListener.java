/*
 * Passes every player move to the handcuff manager in two steps: first the destination is
 * recorded, then the attach handling may change the event. A quit tells the manager to clear that
 * player's movement data.
 */
package ru.quanovia.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.quanovia.QuanoviaPlugin;

public class PlayerMoveListener implements Listener {

    private final QuanoviaPlugin plugin;

    public PlayerMoveListener(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The move is sampled for the stand-still rule before the attach radius may pull it back.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        plugin.getHandcuffManager().recordMovement(event.getPlayer(), event.getTo());
        plugin.getHandcuffManager().handleAttachMovement(event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clearing on quit means a player who rejoins starts without earlier movement samples.
        plugin.getHandcuffManager().clearMovement(event.getPlayer());
    }
}
