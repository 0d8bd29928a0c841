// Stand-in of Paper's org.bukkit.World for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A flat world: NORMAL has GRASS_BLOCK at y 64 with DIRT below, NETHER has NETHERRACK up to y 40;
 * only blocks that were set are stored (with their data). One biome for the whole world, time
 * advanced by {@link #tick()}, and the world's entities. Every chunk counts as loaded.
 */
public class World {

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<Pos, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile Biome biome;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.biome = environment == Environment.NETHER ? Biome.NETHER_WASTES : Biome.PLAINS;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    // ---------------- time and weather ----------------

    /** Stand-in: called by the server once per tick; advances the time and clears away dead mobs. */
    public void tick() {
        fullTime++;
        for (Entity entity : entities) {
            if (entity.isDead() && !(entity instanceof Player)) {
                entity.remove();
            }
        }
    }

    /** Time of day, 0..23999. */
    public long getTime() {
        return Math.floorMod(fullTime, 24000L);
    }

    /** Sets the time of day, keeping the day count. */
    public void setTime(long time) {
        fullTime = fullTime - getTime() + Math.floorMod(time, 24000L);
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    // ---------------- biome ----------------

    public Biome getBiome(int x, int y, int z) {
        return biome;
    }

    /** Stand-in: sets the one biome of the whole world (console `biome`). */
    public void setBiome(Biome biome) {
        this.biome = biome;
    }

    // ---------------- blocks ----------------

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The y of the highest non-air block in the column, or the minimum height if there is none. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (!getStoredBlockData(x, y, z).getMaterial().isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /** Stand-in: the stored data of a position (not a copy), or the flat terrain's default. */
    public BlockData getStoredBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data != null ? data : BlockData.of(terrain(y));
    }

    /** Stand-in: stores the data of a position (Block.setType / setBlockData call this). */
    public void setStoredBlockData(int x, int y, int z, BlockData data) {
        blocks.put(new Pos(x, y, z), data);
    }

    private Material terrain(int y) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.AIR;
        }
        return switch (environment) {
            case NORMAL -> y < 64 ? Material.DIRT : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y <= 40 ? Material.NETHERRACK : Material.AIR;
            default -> Material.AIR;
        };
    }

    // ---------------- entities ----------------

    /** All entities in this world, players included, in the order they entered it. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                result.add(player);
            }
        }
        return result;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUniqueId().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Entities whose position lies in the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, null);
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                                Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    /**
     * Creates the entity through its public (World, Location) constructor, runs the function on it
     * and then adds it to the world.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity;
        try {
            Constructor<T> constructor = type.getConstructor(World.class, Location.class);
            Location at = location.clone();
            at.setWorld(this);
            entity = constructor.newInstance(this, at);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn entity of " + type.getName(), e);
        }
        if (function != null) {
            function.accept(entity);
        }
        addEntity(entity);
        return entity;
    }

    /** Stand-in: puts an entity (e.g. a joining player) into this world's entity list. */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /** Stand-in: whether the entity is in this world's entity list. */
    public boolean hasEntity(Entity entity) {
        return entities.contains(entity);
    }

    /** Stand-in: takes an entity out of this world's entity list (Entity.remove and teleport call this). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    // ---------------- items, sounds ----------------

    public Item dropItem(Location location, ItemStack item) {
        return drop(location, item);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return drop(location, item);
    }

    /**
     * Prints {@code drop <world> <x> <y> <z> <MATERIAL> x<amount> <plain name>}. The Item returned is
     * not kept in the world (nobody picks items up in the stand-in).
     */
    private Item drop(Location location, ItemStack item) {
        String plainName = "";
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            Component display = meta.hasDisplayName() ? meta.displayName() : null;
            if (display != null) {
                plainName = PlainTextComponentSerializer.plainText().serialize(display);
            }
        }
        standin.Out.println(("drop " + name + " " + number(location.getX()) + " " + number(location.getY()) + " "
                + number(location.getZ()) + " " + item.getType().name() + " x" + item.getAmount() + " " + plainName).trim());
        Location at = location.clone();
        at.setWorld(this);
        Item entity = new Item(this, at);
        entity.setItemStack(item.clone());
        return entity;
    }

    /** At most two decimals, no trailing zeros: 65.0 prints 65, 3.5 prints 3.5. */
    private static String number(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text.equals("-0") ? "0" : text;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds are not simulated.
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
