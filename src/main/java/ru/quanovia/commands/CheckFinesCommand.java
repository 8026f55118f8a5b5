/*
 * Shows the sending player their own current fine. After the player, permission and fines-enabled
 * checks, the fine manager is asked for the fine under the player's UUID; a null result means no
 * fine. Otherwise a header, an id/amount/reason line and a date line are sent in that order.
 */
package ru.quanovia.commands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.quanovia.QuanoviaPlugin;
import ru.quanovia.fines.Fine;

public class CheckFinesCommand implements CommandExecutor {
    private final QuanoviaPlugin plugin;
    /**
     * The fixed day.month.year pattern with Locale.ROOT keeps the date line independent of the
     * server's locale; one instance is reused for every call to this executor.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);

    public CheckFinesCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().message("player-only"));
            return true;
        }
        if (!player.hasPermission("lawrp.fines.check")) {
            player.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().isFinesEnabled()) {
            player.sendMessage(plugin.getConfigManager().message("fines-disabled"));
            return true;
        }
        Fine fine = plugin.getFineManager().getFine(player.getUniqueId());
        if (fine == null) {
            player.sendMessage(plugin.getConfigManager().message("fine-no-fine"));
            return true;
        }

        player.sendMessage(plugin.getConfigManager().message("fine-header"));
        player.sendMessage(plugin.getConfigManager().message(
                "fine-info",
                Map.of(
                        "id", fine.getId(),
                        "amount", String.valueOf(fine.getAmount()),
                        "reason", fine.getReason()
                )
        ));
        // The value of getIssuedTime is wrapped in Date, so it is read as milliseconds since the
        // epoch, and it is shown next to the figure from getDaysSinceIssued.
        player.sendMessage(plugin.getConfigManager().message(
                "fine-date",
                Map.of(
                        "date", dateFormat.format(new Date(fine.getIssuedTime())),
                        "days", String.valueOf(fine.getDaysSinceIssued())
                )
        ));
        return true;
    }
}
