/*
 * Handles the top-level command. No argument or "help" prints the help lines. "reload" checks the
 * admin reload permission and reloads the plugin configuration. Any other argument falls back to
 * the help text, and every path returns true.
 */
package ru.quanovia.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import ru.quanovia.QuanoviaPlugin;

public class LawRPCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;

    public LawRPCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // This branch uses the same permission key as the standalone reload command, so both entry
        // points share one access rule.
        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("lawrp.admin.reload")) {
                sender.sendMessage(plugin.getConfigManager().message("no-permission"));
                return true;
            }

            plugin.reloadPluginConfig();
            // The success message is read only after reloadPluginConfig returns.
            sender.sendMessage(plugin.getConfigManager().message("reload-success"));
            return true;
        }

        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        // Each help line goes through plugin.color before it is sent.
        for (String line : plugin.getLanguageManager().helpLines()) {
            sender.sendMessage(plugin.color(line));
        }
    }
}
