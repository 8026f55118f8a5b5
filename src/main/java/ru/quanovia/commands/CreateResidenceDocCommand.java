/*
 * Adds a residence record for an online player and announces it. Unlike the passport command, it
 * allows several records per player, capped by a configured maximum. After the cap check, the size
 * and three coordinates are parsed and the document manager appends the record. The sender and
 * target are then told, and the webhook service receives the fields as strings.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class CreateResidenceDocCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public CreateResidenceDocCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lawrp.documents.create.residence")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-feature-disabled"));
            return true;
        }
        // Expected order is target, last name, first name, size, x, y, z.
        if (args.length < 7) {
            sender.sendMessage(plugin.getConfigManager().message("usage-createresidence"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }

        // A maximum of zero or less switches the cap off. With a maximum of 3, a player who
        // already has 3 residences is refused, and the message shows 3.
        int maxResidences = plugin.getConfigManager().getDocumentsMaxResidences();
        if (maxResidences > 0 && plugin.getDocumentManager().getResidenceCount(target.getUniqueId()) >= maxResidences) {
            sender.sendMessage(plugin.getConfigManager().message("doc-residence-limit", Map.of("max", String.valueOf(maxResidences))));
            return true;
        }

        String lastname = args[1];
        String firstname = args[2];
        int size;
        int x;
        int y;
        int z;
        // All four values must be integers, negative ones included; any parse failure stops before
        // the record is added.
        try {
            size = Integer.parseInt(args[3]);
            x = Integer.parseInt(args[4]);
            y = Integer.parseInt(args[5]);
            z = Integer.parseInt(args[6]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(plugin.getConfigManager().message("doc-invalid-number"));
            return true;
        }

        // Only the UUID identifies the owner here; the target's name is used only in the messages
        // and the webhook call.
        plugin.getDocumentManager().addResidence(target.getUniqueId(), lastname, firstname, size, x, y, z);
        sender.sendMessage(plugin.getConfigManager().message("doc-residence-created", Map.of("player", target.getName())));
        target.sendMessage(plugin.getConfigManager().message("doc-residence-issued"));
        plugin.getDiscordWebhookService().sendDocumentRegistered("residence", sender.getName(), target.getName(), Map.of(
                "lastname", lastname,
                "firstname", firstname,
                "size", String.valueOf(size),
                "x", String.valueOf(x),
                "y", String.valueOf(y),
                "z", String.valueOf(z)
        ));
        return true;
    }
}
