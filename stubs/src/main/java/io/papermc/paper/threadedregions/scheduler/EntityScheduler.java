// Stand-in for the Paper API: written from the plug-in's calls alone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs the task on the next tick, or calls retired instead if the entity has gone by then. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
