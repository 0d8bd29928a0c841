// Stand-in of Bukkit's org.bukkit.Server for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.TickQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;

/**
 * The server's state: plug-ins, worlds, online players, commands, recipes, boss bars. All regions
 * are the one main thread. The standin.StandinServer drives it (ticks, console).
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = new PluginLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Thread mainThread;

    // ---------------- API the plug-in calls ----------------

    public String getMinecraftVersion() {
        // This is a fixed version string, whatever the host runs; Bukkit reports the running
        // server's own version.
        return "1.21.4";
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return TickQueue.global();
    }

    public RegionScheduler getRegionScheduler() {
        return TickQueue.region();
    }

    public AsyncScheduler getAsyncScheduler() {
        return TickQueue.async();
    }

    public synchronized World getWorld(String name) {
        if (name == null) {
            return null;
        }
        World world = worlds.get(name.toLowerCase(Locale.ROOT));
        return world;
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        // Each call builds a new snapshot sorted case-insensitively by name, whereas Bukkit
        // returns a live view of its player list.
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return Collections.unmodifiableList(online);
    }

    public Player getPlayer(UUID id) {
        Player player = id == null ? null : players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return new OfflinePlayer.Stored(id, knownNames.get(id));
    }

    public Entity getEntity(UUID uuid) {
        for (World world : getWorlds()) {
            Entity entity = world.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        }
        return new Inventory(owner, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title, color, style, flags);
    }

    /** Adds a recipe; a key that is already registered is refused with an IllegalStateException. */
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            throw new IllegalArgumentException("Recipe must be keyed: " + recipe);
        }
        synchronized (recipes) {
            if (recipes.containsKey(keyed.getKey())) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
            }
            recipes.put(keyed.getKey(), recipe);
        }
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    public Iterator<Recipe> recipeIterator() {
        synchronized (recipes) {
            // The iterator walks a copy, so its remove leaves the registered recipes untouched,
            // unlike Bukkit's recipe iterator, whose remove unregisters the recipe from the
            // server.
            return new ArrayList<>(recipes.values()).iterator();
        }
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Each overload ignores its argument and only asks whether the caller is the main thread; on
     * Folia the answer depends on which region owns the position.
     */
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(Block block) {
        return isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    /** Runs a command line (without the slash) as the sender; an unknown command is told to the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        // Only CommandException is caught here, so any other exception from execute reaches the
        // caller; Bukkit's command map wraps such a throwable in a CommandException.
        try {
            return command.execute(sender, label, args);
        } catch (CommandException ex) {
            if (ex.getCause() != null) {
                logger.log(Level.SEVERE, ex.getMessage(), ex.getCause());
            } else {
                logger.severe(ex.getMessage());
            }
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ---------------- stand-in: what the standin.StandinServer uses ----------------

    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    public Thread getMainThread() {
        return mainThread;
    }

    public synchronized void addWorld(World world) {
        worlds.put(world.getName().toLowerCase(Locale.ROOT), world);
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId(), player);
    }

    /** Registers the commands a plug-in's plugin.yml declares (name, aliases, usage, description, permission). */
    public synchronized void registerCommands(Plugin plugin, PluginDescriptionFile description) {
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> props = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (props.get("description") != null) {
                command.setDescription(String.valueOf(props.get("description")));
            }
            if (props.get("usage") != null) {
                command.setUsage(String.valueOf(props.get("usage")));
            }
            if (props.get("permission") != null) {
                command.setPermission(String.valueOf(props.get("permission")));
            }
            if (props.get("permission-message") != null) {
                command.setPermissionMessage(String.valueOf(props.get("permission-message")));
            }
            List<String> aliases = new ArrayList<>();
            Object rawAliases = props.get("aliases");
            if (rawAliases instanceof List<?> list) {
                for (Object o : list) {
                    aliases.add(String.valueOf(o));
                }
            } else if (rawAliases != null) {
                aliases.add(String.valueOf(rawAliases));
            }
            command.setAliases(aliases);
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(name, command);
            commands.put(prefix + name, command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    public synchronized Command getCommand(String label) {
        return label == null ? null : commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Labels (names and aliases, without plugin prefix) of all commands. */
    public synchronized List<String> getCommandLabels() {
        List<String> labels = new ArrayList<>();
        for (String label : commands.keySet()) {
            if (!label.contains(":")) {
                labels.add(label);
            }
        }
        return labels;
    }

    /** Live boss bars (created and not emptied by removeAll). */
    public List<BossBar> getBossBars() {
        // This returns every live bar, keyed or not, as a list, whereas Bukkit's getBossBars gives
        // an iterator over keyed boss bars only.
        return new ArrayList<>(BossBar.ALL);
    }

    /** Called by the PluginManager after a plug-in's onDisable: its scheduled tasks end. */
    public void pluginDisabled(Plugin plugin) {
        TickQueue.cancelTasks(plugin);
    }
}
