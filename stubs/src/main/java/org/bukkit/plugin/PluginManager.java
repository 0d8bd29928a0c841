// Stand-in of Bukkit's org.bukkit.plugin.PluginManager for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    /** Adds a loaded (not yet enabled) plug-in and the permissions its plugin.yml declares. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        if (plugin.getPluginMeta() instanceof PluginDescriptionFile description) {
            for (Permission permission : description.getPermissions()) {
                addPermission(permission);
            }
        }
    }

    public synchronized Plugin getPlugin(String name) {
        // Bukkit also replaces spaces with underscores when looking a plug-in up; here only the
        // case is folded.
        return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // Bukkit's enablePlugin also registers the commands declared in plugin.yml with the
        // command map; this one does not.
        plugin.getLogger().info("Enabling " + fullName(plugin));
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + fullName(plugin)
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + fullName(plugin));
        try {
            JavaPluginLoader.setEnabled(plugin, false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred (in the plugin loader) while disabling "
                    + fullName(plugin) + " (Is it up to date?)", t);
        }
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().pluginDisabled(plugin);
        }
        HandlerList.unregisterAll(plugin);
    }

    /** Disables all plug-ins, the last loaded first. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    public synchronized Permission getPermission(String name) {
        return name == null ? null : permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
        permissions.put(key, permission);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(fullName(plugin) + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            HandlerList list = handlerListOf(params[0]);
            list.register(new RegisteredListener(listener, method, params[0], handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerListOf(Class<?> eventClass) {
        Class<?> c = eventClass;
        while (c != null && Event.class.isAssignableFrom(c)) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
               
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Unable to get the handler list of " + eventClass.getName() + ": " + e);
            }
            c = c.getSuperclass();
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    public void callEvent(Event event) {
        // No thread check is made here; Bukkit throws IllegalStateException when a synchronous
        // event is called off the main thread, or an asynchronous one while the manager's lock is
        // held.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = registration.getPlugin();
            if (!plugin.isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + fullName(plugin), t);
            }
        }
    }

    private static String fullName(Plugin plugin) {
        return plugin.getName() + " v" + plugin.getPluginMeta().getVersion();
    }
}
