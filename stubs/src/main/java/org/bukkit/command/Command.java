// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.command;

/** A command: its name, description, usage (with {@code <command>} for the label) and permission. */
public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final String permission;

    protected Command(String name, String description, String usage, String permission) {
        // A null usage is blank here; Bukkit uses "/" + name.
        this.name = name; this.description = description == null ? "" : description;
        this.usage = usage == null ? "" : usage; this.permission = permission;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
}
