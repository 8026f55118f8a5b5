/*
 * Removes a fine, for any sender with the remove permission, console included. After the enabled
 * and argument checks, the fine manager resolves the raw first argument and returns the removed
 * fine or null. The returned fine then drives a notice to the fined player if online, a
 * confirmation to the sender, and a Discord webhook report naming the sender.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.fines.Fine;

public class UnfineCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;

    public UnfineCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lawrp.fines.remove")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isFinesEnabled()) {
            sender.sendMessage(plugin.getConfigManager().message("fines-disabled"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().message("usage-unfine"));
            return true;
        }

        // Only the first argument is used, and it is passed unchanged, so the fine manager decides
        // how the input matches a fine.
        Fine removedFine = plugin.getFineManager().removeFineByInput(args[0]);
        if (removedFine == null) {
            sender.sendMessage(plugin.getConfigManager().message("fine-player-not-fined", Map.of("player", args[0])));
            return true;
        }

        // An offline player gets no notice, but the fine is already removed either way.
        Player target = Bukkit.getPlayer(removedFine.getPlayerId());
        if (target != null && target.isOnline()) {
            target.sendMessage(plugin.getConfigManager().message("fine-removed"));
        }
        // The confirmation uses the player name stored on the fine rather than the typed argument.
        sender.sendMessage(plugin.getConfigManager().message("fine-removed-officer-confirm", Map.of("player", removedFine.getPlayerName())));
        plugin.getDiscordWebhookService().sendFineRemoved(removedFine, sender.getName());
        return true;
    }
}
