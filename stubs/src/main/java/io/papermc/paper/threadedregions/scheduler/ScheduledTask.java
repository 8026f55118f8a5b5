// Stand-in for the Paper API: written from the plug-in's calls alone.
package io.papermc.paper.threadedregions.scheduler;

/** A task waiting for its ticks. */
public interface ScheduledTask {
    /** The task does not run again. */
    void cancel();
}
