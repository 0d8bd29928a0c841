// Stand-in of Bukkit's org.bukkit.Bukkit for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;

/** Static access to the one Server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Sets the server; null resets it (stand-in: between servers in one test JVM). */
    public static void setServer(Server newServer) {
        if (newServer != null && server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    /** Null while no server runs (B's Player asks it for permission defaults). */
    public static PluginManager getPluginManager() {
        Server s = server;
        return s == null ? null : s.getPluginManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        Server s = server;
        // With no server this gives an empty list, where Bukkit's static call would throw a
        // NullPointerException; getPlayer and isPrimaryThread below likewise give null and false
        // instead of throwing.
        return s == null ? Collections.emptyList() : s.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        Server s = server;
        return s == null ? null : s.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static Entity getEntity(UUID uuid) {
        return server.getEntity(uuid);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }

    public static boolean addRecipe(Recipe recipe) {
        return server.addRecipe(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server.removeRecipe(key);
    }

    public static boolean isPrimaryThread() {
        Server s = server;
        return s != null && s.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        // The argument is ignored and only the server thread counts as owner, unlike Folia, which
        // checks the thread owning that position's region; the three overloads below do the same.
        return isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Block block) {
        return isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }
}
