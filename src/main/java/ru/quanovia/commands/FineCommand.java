/*
 * Issues a fine to an online player, allowing one open fine per player. onCommand checks
 * permission, the feature flag, argument count, the target and any existing fine. It then
 * validates a positive integer amount and matches the reason text against the configured list,
 * ignoring case. On success, the fine manager creates the Fine, the target gets three messages and
 * the sender a confirmation, and the created Fine goes to the webhook service.
 */
package ru.quanovia.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.fines.Fine;

public class FineCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;

    public FineCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lawrp.fines.issue")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isFinesEnabled()) {
            sender.sendMessage(plugin.getConfigManager().message("fines-disabled"));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(plugin.getConfigManager().message("usage-fine"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().message("target-not-found"));
            return true;
        }
        // The duplicate-fine check runs before the amount is parsed, so an already-fined target is
        // reported even when the amount is bad.
        if (plugin.getFineManager().hasFine(target.getUniqueId())) {
            sender.sendMessage(plugin.getConfigManager().message(
                    "fine-player-already-fined",
                    Map.of("player", target.getName())
            ));
            return true;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[1]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(plugin.getConfigManager().message("fine-invalid-amount"));
            return true;
        }
        // Zero and negative amounts get the same message as non-numeric input; '-50' parses but
        // fails here.
        if (amount <= 0) {
            sender.sendMessage(plugin.getConfigManager().message("fine-invalid-amount"));
            return true;
        }

        // The reason is every argument from the third on, joined with spaces, so multi-word
        // reasons need no quoting.
        String reasonInput = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        List<String> allowedReasons = plugin.getConfigManager().getAllowedFineReasons();
        // An empty configured list means any reason is accepted: the list becomes the input
        // itself, which the match below then always finds.
        if (allowedReasons.isEmpty()) {
            allowedReasons = List.of(reasonInput);
        }

        // The stored reason uses the configured spelling, not the typed one; input 'speeding'
        // against a list holding 'Speeding' records 'Speeding'.
        Optional<String> selectedReason = allowedReasons.stream()
                .filter(reason -> reason.equalsIgnoreCase(reasonInput))
                .findFirst();
        if (selectedReason.isEmpty()) {
            sender.sendMessage(plugin.getConfigManager().message("fine-invalid-reason"));
            // On a mismatch, the sender gets the full list, one message per allowed reason.
            for (String allowedReason : allowedReasons) {
                sender.sendMessage(plugin.getConfigManager().message(
                        "fine-reason-item",
                        Map.of("reason", allowedReason)
                ));
            }
            return true;
        }

        String officerName = sender.getName();
        Fine fine = plugin.getFineManager().addFine(target, amount, selectedReason.get(), officerName);
        target.sendMessage(plugin.getConfigManager().message(
                "fine-issued",
                Map.of("amount", String.valueOf(amount))
        ));
        target.sendMessage(plugin.getConfigManager().message(
                "fine-issued-reason",
                Map.of("reason", selectedReason.get())
        ));
        target.sendMessage(plugin.getConfigManager().message(
                "fine-issued-officer",
                Map.of("officer", officerName)
        ));
        sender.sendMessage(plugin.getConfigManager().message(
                "fine-issued-officer-confirm",
                Map.of("player", target.getName())
        ));
        plugin.getDiscordWebhookService().sendFineIssued(fine);
        return true;
    }
}
