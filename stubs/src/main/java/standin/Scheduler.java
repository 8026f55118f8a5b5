// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** The tasks of all plug-ins; they run only as the server ticks, all on the ticking thread. */
final class Scheduler implements GlobalRegionScheduler, AsyncScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Scheduler(StandInServer server) { this.server = server; }

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final StandInPlayer entity;
        final Runnable retired;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long next, long period, StandInPlayer entity, Runnable retired) {
            this.plugin = plugin; this.body = body; this.next = next; this.period = period; this.entity = entity; this.retired = retired;
        }

        @Override public void cancel() { cancelled = true; }
    }

    /** Schedules a task for delay ticks from now (at least 1), then every period ticks if period > 0. */
    synchronized Task add(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, StandInPlayer entity, Runnable retired) {
        if (!server.isEnabled(plugin)) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled and cannot schedule tasks");
        Task task = new Task(plugin, body, tick + Math.max(1, delay), period, entity, retired);
        tasks.add(task);
        return task;
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period must be at least one tick: " + periodTicks);
        return add(plugin, task, initialDelayTicks, periodTicks, null, null);
    }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return add(plugin, task, delayTicks, 0, null, null);
    }
    /**
     * The task runs at the next tick on the ticking thread, unlike Paper's AsyncScheduler.runNow,
     * which starts it at once on another thread.
     */
    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return add(plugin, task, 1, 0, null, null); }

    synchronized long currentTick() { return tick; }

    /** Advances one tick and runs the tasks due, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= tick) due.add(t);
            for (Task t : due) {
                if (t.period > 0) t.next += t.period; else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                if (t.entity != null && !t.entity.isOnline()) {
                    t.cancelled = true;
                    if (t.retired != null) t.retired.run();
                } else {
                    t.body.accept(t);
                }
            } catch (Throwable e) {
                System.out.println("[Server] Task of " + t.plugin.getName() + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    synchronized void cancelAll(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }
}
