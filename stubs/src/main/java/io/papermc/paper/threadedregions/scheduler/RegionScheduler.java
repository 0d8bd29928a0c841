// Stand-in of Folia's io.papermc.paper.threadedregions.scheduler.RegionScheduler for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** The scheduler of the region owning a chunk; every region is the server thread (see {@link TickQueue}). */
public final class RegionScheduler {

    RegionScheduler() {
    }

    /** Runs on the next tick. */
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        run(plugin, world, chunkX, chunkZ, task -> run.run());
    }

    public void execute(Plugin plugin, Location location, Runnable run) {
        execute(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, run);
    }

    /** Runs on the next tick. */
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        // The world and chunk arguments are ignored in this stub: every task joins the one
        // TickQueue and runs on the server thread, unlike Folia, which queues it on the region
        // owning that chunk.
        return TickQueue.schedule(plugin, task, 1L, 0L, null, null);
    }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task);
    }

    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                    long delayTicks) {
        TickQueue.checkDelay(delayTicks, "Delay");
        return TickQueue.schedule(plugin, task, delayTicks, 0L, null, null);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task,
                delayTicks);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
                                        Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        TickQueue.checkDelay(initialDelayTicks, "Initial delay");
        TickQueue.checkDelay(periodTicks, "Period");
        return TickQueue.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4,
                task, initialDelayTicks, periodTicks);
    }
}
