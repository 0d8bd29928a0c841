// Stand-in of Folia's io.papermc.paper.threadedregions.scheduler.EntityScheduler for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * An entity's scheduler: tasks run by tick on the server thread while the entity exists. Once the
 * entity is removed ("retired") nothing more is accepted (execute gives false, the run methods
 * null) and pending tasks end without running; their retired callbacks run instead.
 */
public final class EntityScheduler {
    private final Entity entity;
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private boolean retired;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        TickQueue.checkDelay(delay, "Delay");
        return schedule(plugin, task -> run.run(), retired, delay, 0L) != null;
    }

    /** Runs on the next tick. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(plugin, task, retired, 1L, 0L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        TickQueue.checkDelay(delayTicks, "Delay");
        return schedule(plugin, task, retired, delayTicks, 0L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                       long initialDelayTicks, long periodTicks) {
        TickQueue.checkDelay(initialDelayTicks, "Initial delay");
        TickQueue.checkDelay(periodTicks, "Period");
        return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> action, Runnable retiredCallback,
                                   long delay, long period) {
        TickQueue.checkEnabled(plugin);
        synchronized (tasks) {
            if (retired) {
                return null;
            }
            tasks.removeIf(task -> !task.isPending());
            ScheduledTask task = TickQueue.schedule(plugin, action, delay, period, entity, retiredCallback);
            tasks.add(task);
            return task;
        }
    }

    /** Stand-in: the entity was removed; pending tasks end and their retired callbacks run. */
    public void retire() {
        List<ScheduledTask> pending;
        synchronized (tasks) {
            if (retired) {
                return;
            }
            retired = true;
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (ScheduledTask task : pending) {
            if (task.retire() && task.retired != null) {
                try {
                    task.retired.run();
                } catch (Throwable throwable) {
                    System.err.println("[server] retired callback failed:");
                    throwable.printStackTrace();
                }
            }
        }
    }
}
