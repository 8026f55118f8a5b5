/*
 * Applies a restraint to another online player through the handcuff manager, then answers both the
 * sender and the target. The checks run in a fixed order: the optional item requirement, target
 * lookup, self-targeting, world and range, and finally a reason key from the handcuff manager.
 * handcuff is called only when no reason key is returned.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

/**
 * Puts quanovia on an online player within use distance. Each rejection returns true with its own
 * message.
 */
public class QuanoviaCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public QuanoviaCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }
        if (!p.hasPermission("lawrp.quanovia.use")) {
            p.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(plugin.getConfigManager().message("usage-quanovia"));
            return true;
        }
        // The item requirement is tested before the target lookup, so a sender without the item is
        // refused even for a name that is not online.
        if (plugin.getConfigManager().isCommandRequiresQuanoviaItem() && !plugin.hasQuanoviaInInventory(p)) {
            p.sendMessage(plugin.getConfigManager().message("need-quanovia-item"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            p.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }
        if (target.equals(p)) {
            p.sendMessage(plugin.getConfigManager().message("cannot-target-self"));
            return true;
        }
        // Players in different worlds cannot be measured against each other
        if (!p.getWorld().equals(target.getWorld())
                || p.getLocation().distance(target.getLocation()) > plugin.getConfigManager().getUseDistance()) {
            p.sendMessage(plugin.getConfigManager().message("too-far"));
            return true;
        }

        // getHandcuffFailReasonKey returns a message key for a target that cannot be restrained,
        // or null otherwise. The key goes straight to message, so the manager decides which text
        // the sender sees.
        String failReason = plugin.getHandcuffManager().getHandcuffFailReasonKey(target);
        if (failReason != null) {
            p.sendMessage(plugin.getConfigManager().message(failReason));
            return true;
        }

        // A false result from handcuff, after the reason check has passed, is reported as
        // target-already-restrained.
        if (plugin.getHandcuffManager().handcuff(target, p)) {
            p.sendMessage(plugin.getConfigManager().message("handcuff-success", Map.of("target", target.getName())));
            target.sendMessage(plugin.getConfigManager().message("handcuff-target"));
        } else {
            p.sendMessage(plugin.getConfigManager().message("target-already-restrained"));
        }
        return true;
    }
}
