// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. As an Audience it takes components and titles. */
public interface CommandSender extends Audience {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String node);
    boolean isOp();
    void setOp(boolean op);
}
