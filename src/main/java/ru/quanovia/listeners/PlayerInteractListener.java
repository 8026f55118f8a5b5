/*
 * Turns a player-on-player melee hit with the handcuff item into a toggle: the target is released
 * if already restrained, and cuffed if not. Checks run in a fixed order, and any failure ends
 * handling: both sides are players, the attacker has the use permission, the main-hand item passes
 * plugin.isQuanovia, the target is not the attacker, and the target is within the configured use
 * distance. Cuffing, release, control rights and refusal reasons all come from the handcuff
 * manager. Every outcome after the item check is reported to the attacker as a language message.
 */
package ru.quanovia.listeners;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.models.HandcuffedPlayer;

public class PlayerInteractListener implements Listener {

    private final QuanoviaPlugin plugin;

    public PlayerInteractListener(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST with ignoreCancelled means a hit already cancelled by an earlier handler never
     * cuffs or releases anyone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onQuanoviaHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player arrester) || !(event.getEntity() instanceof Player target)) {
            return;
        }

        // Up to the item check the event is left untouched, so ordinary hits, and hits by players
        // without permission, still deal damage normally.
        if (!arrester.hasPermission("lawrp.quanovia.use")) {
            return;
        }

        ItemStack hand = arrester.getInventory().getItemInMainHand();
        if (!plugin.isQuanovia(hand)) {
            return;
        }

        // Удар наручниками не должен наносить урон игроку.
        event.setCancelled(true);

        // This runs after the cancel, so striking yourself with the item deals no damage either.
        if (arrester.equals(target)) {
            arrester.sendMessage(plugin.getConfigManager().message("cannot-target-self"));
            return;
        }

        // Straight-line distance in blocks: with the default use-distance of 3.0, a target 3.5
        // blocks away gets "too-far" and is not cuffed.
        if (arrester.getLocation().distance(target.getLocation()) > plugin.getConfigManager().getUseDistance()) {
            arrester.sendMessage(plugin.getConfigManager().message("too-far"));
            return;
        }

        HandcuffedPlayer restrained = plugin.getHandcuffManager().getRestrained(target);
        // An already restrained target is only ever released here, never re-cuffed; only an
        // attacker the manager lets control this restraint gets past the next check.
        if (restrained != null) {
            if (!plugin.getHandcuffManager().canControl(arrester, restrained)) {
                arrester.sendMessage(plugin.getConfigManager().message("not-your-target"));
                return;
            }
            // When release returns false, neither side gets a message.
            if (plugin.getHandcuffManager().release(target, arrester)) {
                arrester.sendMessage(plugin.getConfigManager().message("release-success", Map.of("target", target.getName())));
                target.sendMessage(plugin.getConfigManager().message("release-target"));
            }
            return;
        }

        // A null key means cuffing is allowed; otherwise the key names the language message
        // explaining why it is refused.
        String failReason = plugin.getHandcuffManager().getHandcuffFailReasonKey(target);
        if (failReason != null) {
            arrester.sendMessage(plugin.getConfigManager().message(failReason));
            return;
        }

        // Success messages go to both players only when the manager reports the cuff was applied.
        if (plugin.getHandcuffManager().handcuff(target, arrester)) {
            arrester.sendMessage(plugin.getConfigManager().message("handcuff-success", Map.of("target", target.getName())));
            target.sendMessage(plugin.getConfigManager().message("handcuff-target"));
        }
    }
}
