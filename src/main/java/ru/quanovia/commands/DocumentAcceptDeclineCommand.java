/*
 * Accepts or declines a pending document request by its id, with one executor serving two
 * commands. After the player and feature checks, the first argument must parse as a UUID. The
 * command's registered name then picks acceptRequest or declineRequest on the request manager, and
 * the outcome is left to that manager.
 */
package ru.quanovia.commands;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class DocumentAcceptDeclineCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public DocumentAcceptDeclineCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }
        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            player.sendMessage(plugin.getConfigManager().message("doc-feature-disabled"));
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(plugin.getConfigManager().message("doc-request-invalid"));
            return true;
        }
        UUID requestId;
        try {
            requestId = UUID.fromString(args[0]);
        } catch (IllegalArgumentException ex) {
            player.sendMessage(plugin.getConfigManager().message("doc-request-invalid"));
            return true;
        }

        // getName gives the registered command name rather than the typed alias, so aliases still
        // route correctly; any other name falls through and does nothing.
        if (command.getName().equalsIgnoreCase("doc-accept")) {
            plugin.getDocumentRequestManager().acceptRequest(player, requestId);
        } else if (command.getName().equalsIgnoreCase("doc-decline")) {
            plugin.getDocumentRequestManager().declineRequest(player, requestId);
        }
        return true;
    }
}
