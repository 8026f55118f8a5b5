// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returns false to have the command's usage shown. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
