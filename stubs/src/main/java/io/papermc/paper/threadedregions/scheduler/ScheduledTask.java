// Stand-in of Folia's io.papermc.paper.threadedregions.scheduler.ScheduledTask for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * A task of one of the schedulers. Tick tasks (global, region, entity) run on the server thread
 * from {@link TickQueue#tick()}; async tasks run on a worker thread.
 */
public final class ScheduledTask {

    public enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    public enum ExecutionState {
        IDLE,
        RUNNING,
        FINISHED,
        CANCELLED,
        CANCELLED_RUNNING
    }

    private final Plugin plugin;
    private final Consumer<ScheduledTask> action;
    private final long period;
    final Entity entity;
    final Runnable retired;
    final long sequence;
    long nextTick;
    volatile Future<?> future;
    private ExecutionState state = ExecutionState.IDLE;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> action, long period, Entity entity, Runnable retired,
                  long sequence, long nextTick) {
        this.plugin = plugin;
        this.action = action;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
        this.sequence = sequence;
        this.nextTick = nextTick;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    public boolean isRepeatingTask() {
        return period > 0;
    }

    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE:
                state = ExecutionState.CANCELLED;
                Future<?> running = future;
                if (running != null) {
                    running.cancel(false);
                }
                return CancelledState.CANCELLED_BY_CALLER;
            case RUNNING:
                if (!isRepeatingTask()) {
                    return CancelledState.RUNNING;
                }
                state = ExecutionState.CANCELLED_RUNNING;
                if (future != null) {
                    future.cancel(false);
                }
                return CancelledState.NEXT_RUNS_CANCELLED;
            case CANCELLED_RUNNING:
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            case FINISHED:
                return CancelledState.ALREADY_EXECUTED;
            default:
                return CancelledState.CANCELLED_ALREADY;
        }
    }

    public synchronized boolean isCancelled() {
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

    public synchronized ExecutionState getExecutionState() {
        return state;
    }

    long period() {
        return period;
    }

    /** True while the task may still run. */
    synchronized boolean isPending() {
        return state == ExecutionState.IDLE;
    }

    /** Runs the action once; a repeating task goes back to IDLE afterwards unless it was cancelled. */
    void runOnce() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) {
                return;
            }
            state = ExecutionState.RUNNING;
        }
        try {
            action.accept(this);
        } catch (Throwable throwable) {
            System.err.println("[server] task of " + (plugin == null ? "?" : plugin.getName()) + " failed:");
            throwable.printStackTrace();
        } finally {
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) {
                    state = ExecutionState.CANCELLED;
                } else if (state == ExecutionState.RUNNING) {
                    state = isRepeatingTask() ? ExecutionState.IDLE : ExecutionState.FINISHED;
                }
            }
        }
    }

    /** Ends a pending task without running it (its entity was removed); true if it was pending. */
    synchronized boolean retire() {
        if (state == ExecutionState.IDLE) {
            state = ExecutionState.CANCELLED;
            return true;
        }
        if (state == ExecutionState.RUNNING) {
            state = ExecutionState.CANCELLED_RUNNING;
        }
        return false;
    }
}
