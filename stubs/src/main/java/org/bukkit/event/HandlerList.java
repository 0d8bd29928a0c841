// Stand-in of Bukkit's org.bukkit.event.HandlerList for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already registered is simply added again here; Bukkit throws
        // IllegalStateException instead.
        handlers.add(listener);
        // Stable sort: same priority keeps registration order.
        handlers.sort(Comparator.comparingInt(l -> l.getPriority().ordinal()));
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(l -> l.getPlugin() == plugin);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(l -> l.getListener() == listener);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(plugin);
            }
        }
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                synchronized (list) {
                    list.handlers.clear();
                }
            }
        }
    }
}
