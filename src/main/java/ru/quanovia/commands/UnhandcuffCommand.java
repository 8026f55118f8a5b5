/*
 * Releases a restrained player named exactly. The sender must be a player with the release
 * permission, and the target must be online and currently restrained. The sender must also be
 * allowed to control that restraint, and a QUANOVIA restraint may require carrying the item. The
 * handcuff manager then performs the release, and both players are messaged on success.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.models.HandcuffedPlayer;
import ru.quanovia.models.RestraintType;

public class UnhandcuffCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;

    public UnhandcuffCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }

        if (!p.hasPermission("lawrp.release.use")) {
            p.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }

        if (args.length == 0) {
            p.sendMessage(plugin.getConfigManager().message("usage-unhandcuff"));
            return true;
        }

        // Unlike the restrain command, there is no look-at fallback and no distance or world check
        // here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            p.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }

        // A null record means the target is not restrained; the control check and the type check
        // below both read this record.
        HandcuffedPlayer restrained = plugin.getHandcuffManager().getRestrained(target);
        if (restrained == null) {
            p.sendMessage(plugin.getConfigManager().message("target-not-restrained"));
            return true;
        }

        // The ownership check runs before the item check, so a sender who may not control the
        // target is never asked for quanovia.
        if (!plugin.getHandcuffManager().canControl(p, restrained)) {
            p.sendMessage(plugin.getConfigManager().message("not-your-target"));
            return true;
        }

        // Для наручников конфиг может требовать наличие предмета наручников в инвентаре.
        if (restrained.getType() == RestraintType.QUANOVIA
            && plugin.getConfigManager().isCommandRequiresQuanoviaItem()
            && !plugin.hasQuanoviaInInventory(p)) {
            // Other restraint types never reach this message, whatever the config flag says.
            p.sendMessage(plugin.getConfigManager().message("need-quanovia-item"));
            return true;
        }

        if (plugin.getHandcuffManager().release(target, p)) {
            p.sendMessage(plugin.getConfigManager().message("release-success", Map.of("target", target.getName())));
            target.sendMessage(plugin.getConfigManager().message("release-target"));
        } else {
            // A false result from release gets the same not-restrained message as the null lookup
            // above.
            p.sendMessage(plugin.getConfigManager().message("target-not-restrained"));
        }

        return true;
    }
}
