// Stand-in for the Paper API: written from the plug-in's calls alone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    /** Runs the task on the next tick. */
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
