/*
 * Starts a request to show one of the sender's own documents to another online player. One
 * executor instance is built per DocumentType. The type picks the usage message, whether a page
 * argument is read, and which ownership check runs. When the sender owns that document, the
 * request manager's sendDocumentRequest receives the sender, target, type and page.
 */
package ru.quanovia.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.documents.models.DocumentType;

public class DocumentShowCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;
    /**
     * The type is fixed per instance. The switch expressions below cover every DocumentType
     * constant, so adding a constant requires new cases.
     */
    private final DocumentType type;

    public DocumentShowCommand(QuanoviaPlugin plugin, DocumentType type) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }
        if (!player.hasPermission("lawrp.documents.show")) {
            player.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            player.sendMessage(plugin.getConfigManager().message("doc-feature-disabled"));
            return true;
        }
        String usageKey = switch (type) {
            case PASSPORT -> "usage-passport";
            case RESIDENCE -> "usage-residence";
            case THIRD -> "usage-third";
        };
        if (args.length < 1) {
            player.sendMessage(plugin.getConfigManager().message(usageKey));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }
        // Pages are zero-based internally: input '2' becomes 1. Only residence and third documents
        // read a page; for a passport, a second argument is ignored and the page stays 0.
        int page = 0;
        if (args.length >= 2 && (type == DocumentType.RESIDENCE || type == DocumentType.THIRD)) {
            try {
                page = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException ex) {
                player.sendMessage(plugin.getConfigManager().message("doc-invalid-page-input"));
                return true;
            }
        }
        // Ownership is checked for the sender, not the target, since the sender is the one showing
        // the document.
        boolean hasDocument = switch (type) {
            case PASSPORT -> plugin.getDocumentManager().hasPassport(player.getUniqueId());
            case RESIDENCE -> plugin.getDocumentManager().hasResidence(player.getUniqueId());
            case THIRD -> plugin.getDocumentManager().hasThirdDepartment(player.getUniqueId());
        };
        if (!hasDocument) {
            player.sendMessage(plugin.getConfigManager().message("doc-no-document"));
            return true;
        }
        plugin.getDocumentRequestManager().sendDocumentRequest(player, target, type, page);
        return true;
    }
}
