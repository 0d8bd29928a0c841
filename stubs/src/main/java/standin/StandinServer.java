// Stand-in of the Paper server (main loop, plug-in loading, console, test API) for the HiveWorks test host (stubs/); not the real server.
package standin;

import io.papermc.paper.threadedregions.scheduler.TickQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The stand-in server: a main thread ticking at 20 ticks a second that also runs console lines,
 * a loader for the plug-ins in plugins/ (and, for tests, the plug-in on the class path), and the
 * in-process API tests use: start, run, waitTicks, output, plugin, stop.
 */
public final class StandinServer {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile StandinServer current;

    private final Path dir;
    private final File pluginsFolder;
    private final Server server;
    private final Console console;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private final Object cleanupLock = new Object();
    private final List<URLClassLoader> jarLoaders = new ArrayList<>();
    private final Thread mainThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private long ticks;

    private StandinServer(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
        this.pluginsFolder = this.dir.resolve("plugins").toFile();
        this.server = new Server();
        this.console = new Console(this, server);
        this.mainThread = new Thread(this::loop, "Server thread");
        server.setMainThread(mainThread);
    }

    // ---------------- entry points ----------------

    /** java -jar standin-server.jar: the current directory is the server directory; console lines from stdin. */
    public static void main(String[] args) throws Exception {
        StandinServer s = boot(Paths.get("").toAbsolutePath(), false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!s.stopped && (line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            s.run(line);
        }
        s.stop();
        System.exit(0);
    }

    /**
     * Starts a server in this JVM with dir as the server directory: loads dir/plugins/*.jar and the
     * plug-in whose plugin.yml is on the class path; returns once they are enabled.
     */
    public static StandinServer start(Path dir) {
        try {
            return boot(dir, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server failed to start", e);
        }
    }

    private static synchronized StandinServer boot(Path dir, boolean classPathPlugin) throws Exception {
        if (current != null && !current.stopped) {
            // A test that failed before its stop(): stop that server first.
            current.stop();
        }
        Out.LINES.clear();
        StandinServer s = new StandinServer(dir);
        current = s;
        Bukkit.setServer(null);
        Bukkit.setServer(s.server);
        // Both worlds are added before any plug-in loads, so every plug-in sees them in onLoad and
        // onEnable. Paper creates its worlds only after the plug-ins marked load: STARTUP are
        // enabled, and by default it also creates an end world, which this stub never adds.
        s.server.addWorld(new World("world", World.Environment.NORMAL));
        s.server.addWorld(new World("world_nether", World.Environment.NETHER));
        s.mainThread.start();
        s.call(() -> s.loadAndEnable(classPathPlugin));
        return s;
    }

    // ---------------- test API ----------------

    /**
     * Runs one console line on the main thread, then lets one tick pass (so work the line scheduled
     * for the next tick has run); returns the lines printed meanwhile. `sleep <seconds>` lets time
     * pass; `stop` stops the server.
     */
    public List<String> run(String consoleLine) {
        String line = consoleLine.strip();
        int from = Out.LINES.size();
        if (line.toLowerCase(Locale.ROOT).startsWith("sleep")) {
            String[] parts = line.split("\\s+");
            double seconds = parts.length > 1 ? Double.parseDouble(parts[1]) : 1.0;
            try {
                Thread.sleep((long) (seconds * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return linesSince(from);
        }
        if (line.equalsIgnoreCase("stop")) {
            stop();
            return linesSince(from);
        }
        if (stopped) {
            throw new IllegalStateException("The stand-in server is stopped");
        }
        if (Thread.currentThread() == mainThread) {
            console.execute(consoleLine);
        } else {
            call(() -> console.execute(consoleLine));
            waitTicks(1);
        }
        return linesSince(from);
    }

    /** Lets n ticks pass (blocks the caller; not on the main thread). */
    public void waitTicks(int n) {
        if (Thread.currentThread() == mainThread) {
            throw new IllegalStateException("waitTicks on the main thread would never return");
        }
        synchronized (tickLock) {
            long target = ticks + n;
            while (ticks < target && !stopped) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Every line printed since this server started. */
    public List<String> output() {
        synchronized (Out.LINES) {
            return new ArrayList<>(Out.LINES);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T plugin(String name) {
        return (T) server.getPluginManager().getPlugin(name);
    }

    public Plugin getPlugin(String name) {
        return server.getPluginManager().getPlugin(name);
    }

    public Server server() {
        return server;
    }

    public Path dir() {
        return dir;
    }

    /** Ticks run since start. */
    public long ticks() {
        synchronized (tickLock) {
            return ticks;
        }
    }

    /** Runs the task on the main thread and waits for it (returns its result). */
    public <T> T call(java.util.concurrent.Callable<T> task) {
        if (Thread.currentThread() == mainThread) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        queue.add(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public void call(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Disables the plug-ins (onDisable), stops the main thread and resets the static state, so that
     * another server can start in this JVM. The JVM keeps running.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        if (Thread.currentThread() == mainThread) {
            shutdownOnMain();
            return;
        }
        call(this::shutdownOnMain);
        try {
            mainThread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cleanup();
    }

    // ---------------- internals ----------------

    private List<String> linesSince(int from) {
        synchronized (Out.LINES) {
            int start = Math.min(from, Out.LINES.size());
            return new ArrayList<>(Out.LINES.subList(start, Out.LINES.size()));
        }
    }

    /** Stopping from a console line: the loop ends after this task; cleanup runs on the main thread's way out. */
    private void shutdownOnMain() {
        if (!running) {
            return;
        }
        Out.println("Stopping the server");
        server.getPluginManager().disablePlugins();
        running = false;
    }

    private void cleanup() {
        synchronized (cleanupLock) {
            if (stopped) {
                return;
            }
            stopped = true;
            TickQueue.reset();
            HandlerList.unregisterAll();
            PlaceholderApiPlugin.unregisterAll();
            BossBar.ALL.clear();
            for (URLClassLoader loader : jarLoaders) {
                try {
                    loader.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
            if (Bukkit.getServer() == server) {
                Bukkit.setServer(null);
            }
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
        }
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        try {
            while (running) {
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    Runnable task = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        runSafely(task);
                    }
                    continue;
                }
                tick();
                nextTick += TICK_NANOS;
                long now = System.nanoTime();
                if (now - nextTick > 20 * TICK_NANOS) {
                    // Far behind (a long task): don't try to catch up.
                    nextTick = now + TICK_NANOS;
                }
            }
            // Tasks queued after stop (e.g. a stop() call racing a `stop` line) still get an answer.
            Runnable task;
            while ((task = queue.poll()) != null) {
                runSafely(task);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            cleanup();
        }
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Exception on the server thread", t);
        }
    }

    private void tick() {
        try {
            TickQueue.tick();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Exception while ticking the schedulers", t);
        }
        for (World world : server.getWorlds()) {
            world.tick();
        }
        synchronized (tickLock) {
            ticks++;
            tickLock.notifyAll();
        }
    }

    /** Loads PlaceholderAPI (stand-in), the jars in plugins/ and the class-path plug-in, then enables them. */
    private void loadAndEnable(boolean classPathPlugin) {
        long started = System.nanoTime();
        if (!pluginsFolder.exists()) {
            pluginsFolder.mkdirs();
        }
        var manager = server.getPluginManager();
        PluginDescriptionFile papiDescription = new PluginDescriptionFile(PlaceholderApiPlugin.NAME,
                PlaceholderApiPlugin.VERSION, PlaceholderApiPlugin.class.getName());
        JavaPlugin papi = JavaPluginLoader.register(server, new PlaceholderApiPlugin(), papiDescription, pluginsFolder);
        manager.addPlugin(papi);

        Map<String, Object[]> found = new LinkedHashMap<>();
        File[] jars = pluginsFolder.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    PluginDescriptionFile description = JavaPluginLoader.readDescription(jar);
                    if (description == null) {
                        server.getLogger().severe("Could not load '" + pluginsFolder.getName() + "/" + jar.getName()
                                + "': Jar does not contain plugin.yml");
                        continue;
                    }
                    if (found.containsKey(description.getName().toLowerCase(Locale.ROOT))
                            || manager.getPlugin(description.getName()) != null) {
                        server.getLogger().severe("Ambiguous plugin name '" + description.getName() + "': "
                                + jar.getName() + " skipped");
                        continue;
                    }
                    found.put(description.getName().toLowerCase(Locale.ROOT), new Object[] {description, jar});
                } catch (Exception e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + pluginsFolder.getName() + "/"
                            + jar.getName() + "'", e);
                }
            }
        }
        if (classPathPlugin) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL yml = loader == null ? null : loader.getResource("plugin.yml");
            if (yml == null) {
                loader = ClassLoader.getSystemClassLoader();
                yml = ClassLoader.getSystemResource("plugin.yml");
            }
            if (yml == null) {
                loader = StandinServer.class.getClassLoader();
                yml = loader.getResource("plugin.yml");
            }
            if (yml != null) {
                try {
                    PluginDescriptionFile description = JavaPluginLoader.readDescription(yml);
                    if (found.containsKey(description.getName().toLowerCase(Locale.ROOT))) {
                        server.getLogger().warning("Plug-in " + description.getName()
                                + " is both on the class path and in plugins/; the class path one is used");
                    }
                    found.put(description.getName().toLowerCase(Locale.ROOT), new Object[] {description, loader});
                } catch (Exception e) {
                    server.getLogger().log(Level.SEVERE, "Could not read plugin.yml from the class path", e);
                }
            }
        }

        List<Plugin> loaded = new ArrayList<>();
        loaded.add(papi);
        for (Object[] entry : dependOrder(found)) {
            PluginDescriptionFile description = (PluginDescriptionFile) entry[0];
            try {
                JavaPlugin plugin;
                if (entry[1] instanceof File jar) {
                    plugin = JavaPluginLoader.loadJar(server, jar, description, pluginsFolder, jarLoaders);
                    if (JavaPluginLoader.classLoaderOf(plugin) instanceof URLClassLoader u) {
                        jarLoaders.add(u);
                    }
                } else {
                    plugin = JavaPluginLoader.loadFromClassPath(server, description, pluginsFolder, (ClassLoader) entry[1]);
                }
                manager.addPlugin(plugin);
                server.registerCommands(plugin, description);
                plugin.getLogger().info("Loading " + description.getFullName());
                plugin.onLoad();
                loaded.add(plugin);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load plug-in " + description.getFullName(), e);
            }
        }
        for (Plugin plugin : loaded) {
            manager.enablePlugin(plugin);
        }
        Out.println(String.format(Locale.ROOT, "Done (%.3fs)! %d plug-ins: %s", (System.nanoTime() - started) / 1e9,
                loaded.size(), describe(loaded)));
    }

    private static String describe(List<Plugin> plugins) {
        List<String> parts = new ArrayList<>();
        for (Plugin plugin : plugins) {
            parts.add(plugin.getName() + (plugin.isEnabled() ? "" : " (disabled)"));
        }
        return String.join(", ", parts);
    }

    /** Plug-ins whose dependencies or soft dependencies are present come after them. */
    private static List<Object[]> dependOrder(Map<String, Object[]> found) {
        List<Object[]> ordered = new ArrayList<>();
        List<String> placed = new ArrayList<>();
        List<String> pending = new ArrayList<>(found.keySet());
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (String name : new ArrayList<>(pending)) {
                PluginDescriptionFile description = (PluginDescriptionFile) found.get(name)[0];
                boolean ready = true;
                List<String> deps = new ArrayList<>(description.getDepend());
                deps.addAll(description.getSoftDepend());
                for (String dep : deps) {
                    String key = dep.toLowerCase(Locale.ROOT);
                    // Only dependencies found in plugins/ or on the class path hold a plug-in back
                    // here. A hard dependency that is absent is passed over, so the plug-in still
                    // loads, and loadbefore entries are never read. Bukkit refuses to load a
                    // plug-in whose depend entry is missing, and it does honour loadbefore.
                    if (found.containsKey(key) && !placed.contains(key)) {
                        ready = false;
                    }
                }
                if (ready) {
                    ordered.add(found.get(name));
                    placed.add(name);
                    pending.remove(name);
                    progress = true;
                }
            }
            if (!progress) {
                // A cycle: load the rest in name order.
                for (String name : pending) {
                    ordered.add(found.get(name));
                }
                break;
            }
        }
        return ordered;
    }

    /** Stops after a `stop` console line ran on the main thread (from Console). */
    void stopFromConsole() {
        shutdownOnMain();
    }

    boolean isStopped() {
        return stopped || !running;
    }
}
