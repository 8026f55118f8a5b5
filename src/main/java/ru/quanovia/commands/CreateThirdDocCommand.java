/*
 * Issues a third-department document with a free-text rank to an online player. After the
 * permission, feature, argument-count and target checks, it refuses a player who already holds
 * one. It then joins the remaining arguments into the rank, stores the record and reports to the
 * sender, the target and the webhook service.
 */
package ru.quanovia.commands;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class CreateThirdDocCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public CreateThirdDocCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lawrp.documents.create.third")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-feature-disabled"));
            return true;
        }
        // Four arguments is the minimum because the rank needs at least one word after target,
        // last name and first name.
        if (args.length < 4) {
            sender.sendMessage(plugin.getConfigManager().message("usage-createthird"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }

        if (plugin.getDocumentManager().hasThirdDepartment(target.getUniqueId())) {
            sender.sendMessage(plugin.getConfigManager().message("doc-already-exists"));
            return true;
        }

        String lastname = args[1];
        String firstname = args[2];
        // Everything from the fourth argument on becomes the rank, joined by single spaces;
        // 'Senior Field Agent' given as three arguments is stored as one string.
        String rank = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();
        plugin.getDocumentManager().createThirdDepartment(target.getUniqueId(), lastname, firstname, rank);
        sender.sendMessage(plugin.getConfigManager().message("doc-third-created", Map.of("player", target.getName())));
        target.sendMessage(plugin.getConfigManager().message("doc-third-issued"));
        plugin.getDiscordWebhookService().sendDocumentRegistered("third", sender.getName(), target.getName(), Map.of(
                "lastname", lastname,
                "firstname", firstname,
                "rank", rank
        ));
        return true;
    }
}
