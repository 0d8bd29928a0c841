// Stand-in of Bukkit's org.bukkit.plugin.java.JavaPluginLoader for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads plug-ins: from a jar (own class loader, parent = the server's, which also finds the classes of the other
 * loaded plug-in jars) or from the class path (tests).
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static PluginDescriptionFile readDescription(URL pluginYml) throws IOException, InvalidDescriptionException {
        URLConnection connection = pluginYml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return new PluginDescriptionFile(in);
        }
    }

    /** Reads plugin.yml of a jar; null if the jar has none. */
    public static PluginDescriptionFile readDescription(File jar) throws IOException, InvalidDescriptionException {
        URL url = new URL("jar:" + jar.toURI().toURL() + "!/plugin.yml");
        try {
            return readDescription(url);
        } catch (java.io.FileNotFoundException e) {
            return null;
        }
    }

    public static JavaPlugin loadJar(Server server, File jar, PluginDescriptionFile description, File pluginsFolder,
                                     List<URLClassLoader> otherJars) throws Exception {
        URLClassLoader loader = new PluginClassLoader(description.getName(), jar.toURI().toURL(), otherJars);
        return instantiate(server, description, jar, new File(pluginsFolder, description.getName()), loader, true);
    }

    public static JavaPlugin loadFromClassPath(Server server, PluginDescriptionFile description, File pluginsFolder,
                                               ClassLoader loader) throws Exception {
        return instantiate(server, description, null, new File(pluginsFolder, description.getName()), loader, false);
    }

    /** A plug-in whose class is already at hand (the stand-in PlaceholderAPI). */
    public static JavaPlugin register(Server server, JavaPlugin plugin, PluginDescriptionFile description, File pluginsFolder) {
        plugin.init(server, description, null, new File(pluginsFolder, description.getName()),
                plugin.getClass().getClassLoader(), false);
        return plugin;
    }

    private static JavaPlugin instantiate(Server server, PluginDescriptionFile description, File jar, File dataFolder,
                                          ClassLoader loader, boolean jarOnly) throws Exception {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, description, jar, dataFolder, loader, jarOnly);
        return plugin;
    }

    /** A jar's class loader: failing its own jar, it asks the other loaded plug-ins' jars. */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final List<URLClassLoader> otherJars;

        PluginClassLoader(String name, URL jar, List<URLClassLoader> otherJars) {
            super(name, new URL[] {jar}, JavaPluginLoader.class.getClassLoader());
            this.otherJars = otherJars;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException notInOwnJar) {
                for (URLClassLoader other : otherJars) {
                    if (other != this && other instanceof PluginClassLoader plugin) {
                        try {
                            return plugin.findInOwnJar(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that jar either
                        }
                    }
                }
                throw notInOwnJar;
            }
        }

        private Class<?> findInOwnJar(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /**
     * Bukkit's loader also fires PluginEnableEvent or PluginDisableEvent when it switches a
     * plug-in. This stub only changes the state, which runs onEnable or onDisable, and does
     * nothing for a plug-in that is not a JavaPlugin.
     */
    public static void setEnabled(Plugin plugin, boolean enabled) {
        if (plugin instanceof JavaPlugin java) {
            java.setEnabledState(enabled);
        }
    }

    public static ClassLoader classLoaderOf(Plugin plugin) {
        return plugin instanceof JavaPlugin java ? java.getClassLoader() : null;
    }
}
