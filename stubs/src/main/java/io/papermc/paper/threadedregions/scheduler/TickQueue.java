// Stand-in tick queue behind Folia's schedulers for the HiveWorks test host (stubs/); not part of the real server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * The one per-tick queue shared by the global, region and entity schedulers (all "regions" are the
 * server thread). The server calls {@link #tick()} once per tick on its main thread: the tick
 * counter advances and every task due at that tick runs, oldest first. A task scheduled while the
 * queue runs waits at least until the next tick.
 */
public final class TickQueue {
    private static final Object LOCK = new Object();
    private static final List<ScheduledTask> TASKS = new ArrayList<>();
    private static final GlobalRegionScheduler GLOBAL = new GlobalRegionScheduler();
    private static final RegionScheduler REGION = new RegionScheduler();
    private static final AsyncScheduler ASYNC = new AsyncScheduler();
    private static long currentTick;
    private static long nextSequence;

    private TickQueue() {
    }

    public static GlobalRegionScheduler global() {
        return GLOBAL;
    }

    public static RegionScheduler region() {
        return REGION;
    }

    public static AsyncScheduler async() {
        return ASYNC;
    }

    /** Ticks run so far. */
    public static long currentTick() {
        synchronized (LOCK) {
            return currentTick;
        }
    }

    /** Runs every task due at the next tick (call once per tick, on the server thread). */
    public static void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        long now;
        synchronized (LOCK) {
            now = ++currentTick;
            for (ScheduledTask task : TASKS) {
                if (task.nextTick <= now && task.isPending()) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((ScheduledTask task) -> task.nextTick).thenComparingLong(task -> task.sequence));
        for (ScheduledTask task : due) {
            task.runOnce();
            if (task.isRepeatingTask() && task.isPending()) {
                synchronized (LOCK) {
                    task.nextTick = now + task.period();
                }
            }
        }
        synchronized (LOCK) {
            TASKS.removeIf(task -> !task.isPending());
        }
    }

    /** Cancels every task of the plug-in: global, region, entity and async. */
    public static void cancelTasks(Plugin plugin) {
        for (ScheduledTask task : snapshot()) {
            if (task.getOwningPlugin() == plugin) {
                task.cancel();
            }
        }
        ASYNC.cancelTasks(plugin);
    }

    /** Cancels every task of every plug-in and stops the async workers (server stop, or between tests). */
    public static void reset() {
        for (ScheduledTask task : snapshot()) {
            task.cancel();
        }
        synchronized (LOCK) {
            TASKS.clear();
        }
        ASYNC.shutdown();
    }

    private static List<ScheduledTask> snapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(TASKS);
        }
    }

    static void checkEnabled(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin may not be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** Queues a tick task to run after delay ticks (at least 1), then every period ticks if period > 0. */
    static ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> action, long delay, long period,
                                  Entity entity, Runnable retired) {
        checkEnabled(plugin);
        synchronized (LOCK) {
            ScheduledTask task = new ScheduledTask(plugin, action, period, entity, retired, nextSequence++,
                    currentTick + Math.max(1L, delay));
            TASKS.add(task);
            return task;
        }
    }

    static void checkDelay(long ticks, String what) {
        if (ticks < 1L) {
            throw new IllegalArgumentException(what + " ticks may not be <= 0");
        }
    }
}
