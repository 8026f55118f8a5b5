/*
 * Each handler asks the handcuff manager whether the acting player is restrained and only then
 * reads the matching config switch, cancelling the event when that switch is off. Join and respawn
 * events instead hand the player to the manager, which restores saved restraints and supplies an
 * attach anchor. The config is read at event time, so a reload changes behaviour at once. Handlers
 * use Bukkit's default priority and also see events other plugins already cancelled.
 */
package ru.quanovia.listeners;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import ru.quanovia.QuanoviaPlugin;

/**
 * Reapplies saved restraints on join, respawns attached players at their anchor, and cancels what
 * a restrained player may not do unless the matching restrictions switch allows it.
 */
public class PlayerActionListener implements Listener {

    private final QuanoviaPlugin plugin;

    public PlayerActionListener(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getHandcuffManager().handlePlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // A null anchor leaves the server's own respawn point in place, such as the bed used once
        // the player is detached.
        Location anchor = plugin.getHandcuffManager().getAttachedRespawnLocation(event.getPlayer());
        if (anchor != null) {
            event.setRespawnLocation(anchor);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        // The restraint check comes first, so the config switch is read only for restrained
        // players; a free player is never affected.
        if (isRestrained(event.getPlayer()) && !plugin.getConfigManager().canBreakBlocks()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (isRestrained(event.getPlayer()) && !plugin.getConfigManager().canPlaceBlocks()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only a damager that is itself a Player is checked; when the damager is any other entity
        // the event is left alone.
        if (event.getDamager() instanceof Player player && isRestrained(player) && !plugin.getConfigManager().canAttack()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires for clicks on air and on blocks, so cancelling it stops both
        // item use and block use.
        if (isRestrained(event.getPlayer()) && !plugin.getConfigManager().canUseItems()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isRestrained(event.getPlayer()) && !plugin.getConfigManager().canDropItems()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The event exposes a HumanEntity, so the pattern match narrows it to a Player before the
        // restraint lookup.
        if (event.getPlayer() instanceof Player player && isRestrained(player) && !plugin.getConfigManager().canOpenInventory()) {
            event.setCancelled(true);
        }
    }

    /**
     * The typed message, leading slash included, is matched against the allowed commands.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // A command is cancelled only when the general switch is off and the message is also not
        // on the allowed list; with the switch on, every command passes.
        if (isRestrained(event.getPlayer())
                && !plugin.getConfigManager().canRunCommands()
                && !plugin.getConfigManager().isCommandAllowedWhileRestrained(event.getMessage())) {
            event.setCancelled(true);
        }
    }

    private boolean isRestrained(Player player) {
        return plugin.getHandcuffManager().isRestrained(player);
    }
}
