// Stand-in of Folia's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** The global region's scheduler: tasks run on the server thread by tick (see {@link TickQueue}). */
public final class GlobalRegionScheduler {

    GlobalRegionScheduler() {
    }

    /** Runs on the next tick. */
    public void execute(Plugin plugin, Runnable run) {
        run(plugin, task -> run.run());
    }

    /** Runs on the next tick. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return TickQueue.schedule(plugin, task, 1L, 0L, null, null);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        TickQueue.checkDelay(delayTicks, "Delay");
        return TickQueue.schedule(plugin, task, delayTicks, 0L, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        TickQueue.checkDelay(initialDelayTicks, "Initial delay");
        TickQueue.checkDelay(periodTicks, "Period");
        return TickQueue.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    /** Cancels the plug-in's tasks (in the stand-in: all its tick and async tasks). */
    public void cancelTasks(Plugin plugin) {
        TickQueue.cancelTasks(plugin);
    }
}
