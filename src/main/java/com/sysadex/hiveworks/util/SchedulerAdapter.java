/*
 * Wraps the Paper/Folia global, region, entity and async schedulers so callers never handle
 * scheduling exceptions themselves. Fire-and-forget calls go through dispatch, and their actions
 * are wrapped by guarded or consumer so a failing action is logged instead of thrown. Calls that
 * return a ScheduledTask go through schedule, which records the task in a shared set. One-shot
 * tasks leave that set when their callback finishes, and repeating tasks stay until cancelTasks
 * cancels and clears everything. The static ownedNow checks let callers run inline when the
 * current thread already owns the target region and schedule otherwise.
 */
package com.sysadex.hiveworks.util;

import com.sysadex.hiveworks.hive.HivePos;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class SchedulerAdapter {
    private final Plugin plugin;
    /**
     * Concurrent set because tasks are added from the calling thread and removed from whichever
     * scheduler thread runs the callback.
     */
    private final Set<ScheduledTask> tracked = ConcurrentHashMap.newKeySet();

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin plugin() {
        return plugin;
    }

    /**
     * Both delays are clamped to at least one tick, so a delay of 0 or -5 becomes 1 and a period
     * of 0 becomes 1.
     */
    public ScheduledTask runGlobalTimer(Runnable action, long delayTicks, long periodTicks) {
        return schedule("schedule global timer", () -> Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, consumer(action), Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    public ScheduledTask runGlobalLater(Runnable action, long delayTicks) {
        return schedule("schedule global delayed task", () -> Bukkit.getGlobalRegionScheduler()
                .runDelayed(plugin, consumer(action), Math.max(1L, delayTicks)));
    }

    /**
     * Uses guarded rather than consumer because execute takes a plain Runnable and returns no
     * task, so nothing is tracked or untracked.
     */
    public void runGlobal(Runnable action) {
        dispatch("run global task", () -> Bukkit.getGlobalRegionScheduler().execute(plugin, guarded(action)));
    }

    public void runAsync(Runnable action) {
        dispatch("run async task", () -> Bukkit.getAsyncScheduler().runNow(plugin, consumer(action)));
    }

    /**
     * The world and chunk are read before dispatch, so changing the Location afterwards does not
     * move the task. The shift floors for negative blocks: x = 17 gives chunk 1, x = -1 gives -1,
     * and x = -17 gives -2.
     */
    public void executeAt(Location location, Runnable action) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        dispatch("run region task", () -> Bukkit.getRegionScheduler().execute(plugin, world, chunkX, chunkZ, guarded(action)));
    }

    public void executeAt(World world, int blockX, int blockZ, Runnable action) {
        if (world == null) {
            return;
        }
        dispatch("run region task", () -> Bukkit.getRegionScheduler().execute(plugin, world, blockX >> 4, blockZ >> 4, guarded(action)));
    }

    public ScheduledTask runAtFixedRate(Location location, Runnable action, long delayTicks, long periodTicks) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return schedule("schedule region timer", () -> Bukkit.getRegionScheduler().runAtFixedRate(plugin, world,
                chunkX, chunkZ, consumer(action), Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    /**
     * The hive's world is looked up by pos.world(); if that world is not loaded, the action is
     * silently dropped.
     */
    public void executeAtHive(HivePos pos, Runnable action) {
        World world = Bukkit.getWorld(pos.world());
        if (world == null) {
            return;
        }
        dispatch("run hive region task", () -> Bukkit.getRegionScheduler()
                .execute(plugin, world, pos.x() >> 4, pos.z() >> 4, guarded(action)));
    }

    public ScheduledTask runAtHiveLater(HivePos pos, Runnable action, long delayTicks) {
        World world = Bukkit.getWorld(pos.world());
        if (world == null) {
            return null;
        }
        return schedule("schedule hive region task", () -> Bukkit.getRegionScheduler()
                .runDelayed(plugin, world, pos.x() >> 4, pos.z() >> 4, consumer(action), Math.max(1L, delayTicks)));
    }

    /**
     * Runs on the entity's own scheduler one tick later with no retired callback, so nothing runs
     * in place of the action if the entity is gone by then.
     */
    public void executeFor(Entity entity, Runnable action) {
        if (entity == null) {
            return;
        }
        dispatch("run entity task", () -> entity.getScheduler().execute(plugin, guarded(action), null, 1L));
    }

    public ScheduledTask runForLater(Entity entity, Runnable action, long delayTicks) {
        if (entity == null) {
            return null;
        }
        return schedule("schedule entity task", () -> entity.getScheduler().runDelayed(plugin, consumer(action),
                null, Math.max(1L, delayTicks)));
    }

    public ScheduledTask runForTimer(Entity entity, Runnable action, long delayTicks, long periodTicks) {
        if (entity == null) {
            return null;
        }
        return schedule("schedule entity timer", () -> entity.getScheduler().runAtFixedRate(plugin, consumer(action), null,
                Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    /**
     * Each task is cancelled on its own, and an IllegalStateException from one does not stop the
     * rest. The set is then emptied, so later calls start with nothing tracked.
     */
    public void cancelTasks() {
        for (ScheduledTask task : tracked) {
            try {
                task.cancel();
            } catch (IllegalStateException ignored) {
            }
        }
        tracked.clear();
    }

    /**
     * Any failure in the ownership check counts as not owned, which makes callers fall back to
     * scheduling rather than touching the block inline.
     */
    public static boolean ownedNow(Block block) {
        if (block == null) {
            return false;
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(block);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean ownedNow(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(location);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean ownedNow(World world, int blockX, int blockZ) {
        return ownedChunkNow(world, blockX >> 4, blockZ >> 4);
    }

    public static boolean ownedChunkNow(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return false;
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean ownedNow(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            return Bukkit.isOwnedByCurrentRegion(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null both when the scheduler throws and when it returns no task, so callers must
     * handle null.
     */
    private ScheduledTask schedule(String what, Supplier<ScheduledTask> supplier) {
        try {
            ScheduledTask task = supplier.get();
            if (task != null) {
                track(task);
            }
            return task;
        } catch (Throwable throwable) {
            report(what, throwable);
            return null;
        }
    }

    private void dispatch(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable throwable) {
            report(what, throwable);
        }
    }

    /**
     * Logs only while the plugin is enabled, so scheduling failures during or after shutdown are
     * dropped without a message.
     */
    private void report(String what, Throwable throwable) {
        if (plugin.isEnabled()) {
            plugin.getLogger().log(Level.WARNING, "HiveWorks could not " + what, throwable);
        }
    }

    private void track(ScheduledTask task) {
        if (task == null) {
            return;
        }
        tracked.add(task);
        // Repeating tasks stay tracked until cancelTasks.
        // One-shot tasks are untracked again by their callback once it finishes.
    }

    /**
     * The finally block runs even when the action throws, so a failed one-shot task still leaves
     * the tracked set. Repeating tasks are kept so that cancelTasks can still reach them.
     */
    private Consumer<ScheduledTask> consumer(Runnable action) {
        return task -> {
            try {
                action.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "HiveWorks scheduled task failed", throwable);
            } finally {
                if (task != null && !task.isRepeatingTask()) {
                    tracked.remove(task);
                }
            }
        };
    }

    /**
     * Wraps the action so an exception is logged at SEVERE and never reaches the scheduler.
     */
    private Runnable guarded(Runnable action) {
        return () -> {
            try {
                action.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "HiveWorks region task failed", throwable);
            }
        };
    }
}
