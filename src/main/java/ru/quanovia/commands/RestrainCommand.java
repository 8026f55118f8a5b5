/*
 * Lets a player restrain another player. The target comes from a name argument or, with no
 * arguments, from the entity the sender is looking at. The target must be someone else in the same
 * world within the configured use distance. The handcuff manager performs the restraint and
 * reports whether it applied, and both players are messaged on success.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

import ru.quanovia.QuanoviaPlugin;

public class RestrainCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;

    public RestrainCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }

        if (!p.hasPermission("lawrp.restrain.use")) {
            p.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }

        Player target = resolveTarget(p, args);

        if (target == null) {
            // A null target means one of two things: no argument and no player hit by the ray
            // trace, which shows usage, or a name with no exactly matching online player.
            p.sendMessage(plugin.getConfigManager().message(args.length == 0 ? "usage-restrain" : "target-not-found"));
            return true;
        }

        if (target.equals(p)) {
            p.sendMessage(plugin.getConfigManager().message("cannot-target-self"));
            return true;
        }

        // The world comparison runs first because Location.distance throws when the two locations
        // are in different worlds.
        if (!p.getWorld().equals(target.getWorld())
            || p.getLocation().distance(target.getLocation()) > plugin.getConfigManager().getUseDistance()) {
            p.sendMessage(plugin.getConfigManager().message("too-far"));
            return true;
        }

        if (plugin.getHandcuffManager().restrain(target, p)) {
            p.sendMessage(plugin.getConfigManager().message("restrain-success", Map.of("target", target.getName())));
            target.sendMessage(plugin.getConfigManager().message("restrain-target"));
        } else {
            // Any false result from restrain is reported as the target already being restrained.
            p.sendMessage(plugin.getConfigManager().message("target-already-restrained"));
        }

        return true;
    }

    private Player resolveTarget(Player sender, String[] args) {
        if (args.length > 0) {
            // Name lookup needs an exact, case-insensitive online name match, with no prefix
            // matching.
            return Bukkit.getPlayerExact(args[0]);
        }

        // The trace range is rounded up, so a use distance of 3.5 traces 4 blocks. A player hit
        // just past 3.5 is then rejected by the distance check in onCommand.
        RayTraceResult hit = sender.rayTraceEntities((int) Math.ceil(plugin.getConfigManager().getUseDistance()));
        if (hit != null && hit.getHitEntity() instanceof Player player) {
            return player;
        }

        return null;
    }
}
