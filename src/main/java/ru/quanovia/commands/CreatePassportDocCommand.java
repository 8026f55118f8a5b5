/*
 * Registers a passport for an online player from command arguments and announces it. Any command
 * sender with the permission can run it, including the console. After the feature, argument-count,
 * target and duplicate checks, three numeric fields are parsed and the document manager stores the
 * record. Both sides then get a message, and the Discord webhook service receives the same fields
 * as strings.
 */
package ru.quanovia.commands;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;

public class CreatePassportDocCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public CreatePassportDocCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lawrp.documents.create.passport")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isDocumentsEnabled()) {
            sender.sendMessage(plugin.getConfigManager().message("doc-feature-disabled"));
            return true;
        }
        // Expected order is target, last name, first name, age, race, height, weight; arguments
        // beyond the seventh are ignored.
        if (args.length < 7) {
            sender.sendMessage(plugin.getConfigManager().message("usage-createpassport"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }

        // This command refuses a second passport, and the check comes before parsing, so a
        // duplicate is reported even when the numbers are bad.
        if (plugin.getDocumentManager().hasPassport(target.getUniqueId())) {
            sender.sendMessage(plugin.getConfigManager().message("doc-already-exists"));
            return true;
        }

        String lastname = args[1];
        String firstname = args[2];
        int age;
        int height;
        int weight;
        // Age, height and weight are parsed together; one bad value, such as height 'tall',
        // rejects the whole command before anything is stored. Race at index 4 sits between the
        // numbers and is kept as text.
        try {
            age = Integer.parseInt(args[3]);
            height = Integer.parseInt(args[5]);
            weight = Integer.parseInt(args[6]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(plugin.getConfigManager().message("doc-invalid-number"));
            return true;
        }
        String race = args[4];

        plugin.getDocumentManager().createPassport(target.getUniqueId(), target.getName(), lastname, firstname, age, race, height, weight);
        sender.sendMessage(plugin.getConfigManager().message("doc-passport-created", Map.of("player", target.getName())));
        target.sendMessage(plugin.getConfigManager().message("doc-passport-issued"));
        plugin.getDiscordWebhookService().sendDocumentRegistered("passport", sender.getName(), target.getName(), Map.of(
                "lastname", lastname,
                "firstname", firstname,
                "age", String.valueOf(age),
                "race", race,
                "height", String.valueOf(height),
                "weight", String.valueOf(weight)
        ));
        return true;
    }
}
