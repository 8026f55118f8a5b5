package ru.quanovia.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;

import ru.quanovia.QuanoviaPlugin;

/**
 * Hands every arm swing to the handcuff manager. It holds no per-player state, so one instance
 * serves all players.
 */
public class EscapeListener implements Listener {

    private final QuanoviaPlugin plugin;

    public EscapeListener(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every arm swing, i.e. every click, counts as one escape attempt; attemptEscape ignores players
     * who are not restrained.
     */
    @EventHandler
    public void onSwing(PlayerAnimationEvent event) {
        plugin.getHandcuffManager().attemptEscape(event.getPlayer());
    }
}
