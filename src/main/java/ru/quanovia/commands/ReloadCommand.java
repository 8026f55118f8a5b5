/*
 * Dedicated reload command for any sender, console included. A sender with the admin reload
 * permission triggers a plugin configuration reload and gets the success message, the same as the
 * reload branch of the main command.
 */
package ru.quanovia.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import ru.quanovia.QuanoviaPlugin;

public class ReloadCommand implements CommandExecutor {

    private final QuanoviaPlugin plugin;

    public ReloadCommand(QuanoviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("lawrp.admin.reload")) {
            sender.sendMessage(plugin.getConfigManager().message("no-permission"));
            return true;
        }

        plugin.reloadPluginConfig();
        // The message is looked up after the reload call returns.
        sender.sendMessage(plugin.getConfigManager().message("reload-success"));
        return true;
    }
}
