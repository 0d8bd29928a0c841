// Stand-in of Folia's io.papermc.paper.threadedregions.scheduler.AsyncScheduler for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks off the server thread, on a small pool of daemon worker threads. */
public final class AsyncScheduler {
    private final Set<ScheduledTask> tasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger threads = new AtomicInteger();
    private ScheduledThreadPoolExecutor executor;

    AsyncScheduler() {
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 0L, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        TickQueue.checkEnabled(plugin);
        ScheduledTask scheduled = new ScheduledTask(plugin, task, 0L, null, null, 0L, 0L);
        tasks.add(scheduled);
        scheduled.future = executor().schedule(() -> {
            try {
                scheduled.runOnce();
            } finally {
                tasks.remove(scheduled);
            }
        }, Math.max(0L, delay), unit);
        return scheduled;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        TickQueue.checkEnabled(plugin);
        if (period < 1L) {
            throw new IllegalArgumentException("Period may not be <= 0");
        }
        ScheduledTask scheduled = new ScheduledTask(plugin, task, period, null, null, 0L, 0L);
        tasks.add(scheduled);
        scheduled.future = executor().scheduleAtFixedRate(() -> {
            scheduled.runOnce();
            if (!scheduled.isPending()) {
                tasks.remove(scheduled);
                throw new IllegalStateException("cancelled");
            }
        }, Math.max(0L, initialDelay), period, unit);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        for (ScheduledTask task : tasks) {
            if (task.getOwningPlugin() == plugin) {
                task.cancel();
                tasks.remove(task);
            }
        }
    }

    /** Stand-in: cancels everything and stops the workers (a new pool starts on the next task). */
    synchronized void shutdown() {
        for (ScheduledTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private synchronized ScheduledThreadPoolExecutor executor() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(2, runnable -> {
                Thread thread = new Thread(runnable, "standin-async-" + threads.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            executor.setRemoveOnCancelPolicy(true);
        }
        return executor;
    }
}
