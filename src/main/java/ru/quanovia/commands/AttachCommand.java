/*
 * Toggles a tether between a restrained player and a block, for the sending player. onCommand runs
 * a fixed chain of guards: player sender, permission, argument, online target, QUANOVIA restraint,
 * control right, same world and range, then the optional item. Each rejection sends its own config
 * message. Past the guards, an existing tether is removed through the handcuff manager; otherwise
 * the block the sender looks at is checked against the attachable types and passed to attach.
 * Every path returns true, so Bukkit never prints the plugin.yml usage text.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.models.HandcuffedPlayer;
import ru.quanovia.models.RestraintType;

public class AttachCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public AttachCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }
        if (!p.hasPermission("lawrp.attach.use")) {
            p.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(plugin.getConfigManager().message("usage-attach"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            p.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }

        // getRestrained yields null when the target has no restraint record, and the next check
        // treats that the same as a wrong restraint type.
        HandcuffedPlayer restrained = plugin.getHandcuffManager().getRestrained(target);
        // Only the QUANOVIA restraint type can be tethered. Any other restraint is reported as
        // not restrained.
        if (restrained == null || restrained.getType() != RestraintType.QUANOVIA) {
            p.sendMessage(plugin.getConfigManager().message("target-not-restrained"));
            return true;
        }

        // The sender must pass the handcuff manager's control check for this record. It runs
        // before the range check, so a non-controller gets not-your-target even from far away.
        if (!plugin.getHandcuffManager().canControl(p, restrained)) {
            p.sendMessage(plugin.getConfigManager().message("not-your-target"));
            return true;
        }

        // Players in different worlds cannot be measured against each other
        if (!p.getWorld().equals(target.getWorld())
                || p.getLocation().distance(target.getLocation()) > plugin.getConfigManager().getUseDistance()) {
            p.sendMessage(plugin.getConfigManager().message("too-far"));
            return true;
        }

        if (plugin.getConfigManager().isCommandRequiresQuanoviaItem() && !plugin.hasQuanoviaInInventory(p)) {
            p.sendMessage(plugin.getConfigManager().message("need-quanovia-item"));
            return true;
        }

        // An attached target is detached without any ray trace, so untethering works wherever the
        // sender looks. When detach returns false, no message is sent at all.
        if (restrained.isAttached()) {
            if (plugin.getHandcuffManager().detach(target, p)) {
                p.sendMessage(plugin.getConfigManager().message("detach-success", Map.of("target", target.getName())));
                target.sendMessage(plugin.getConfigManager().message("detach-target"));
            }
            return true;
        }

        // The ray trace is limited to the configured look distance and returns null when no block
        // is hit; with a distance of 5, a wall 7 blocks away gives look-at-block.
        RayTraceResult res = p.rayTraceBlocks(plugin.getConfigManager().getAttachLookDistance());
        if (res == null || res.getHitBlock() == null) {
            p.sendMessage(plugin.getConfigManager().message("look-at-block"));
            return true;
        }

        Block block = res.getHitBlock();
        if (!plugin.getConfigManager().isAttachableBlock(block.getType())) {
            p.sendMessage(plugin.getConfigManager().message("invalid-attach-block"));
            return true;
        }

        // The hit block's location is the anchor; a false result from attach is reported with the
        // target-not-restrained message.
        if (plugin.getHandcuffManager().attach(target, p, block.getLocation())) {
            p.sendMessage(plugin.getConfigManager().message("attach-success", Map.of("target", target.getName())));
            target.sendMessage(plugin.getConfigManager().message("attach-target"));
        } else {
            p.sendMessage(plugin.getConfigManager().message("target-not-restrained"));
        }
        return true;
    }
}
