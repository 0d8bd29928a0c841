/*
 * Runs a global repeating check that may spawn a small swarm of tagged wild bees near each online
 * player, in the overworld by day or in the nether. For each player, trySpawn checks the world,
 * the daytime, a per-player cooldown and a random chance. It then asks a location finder for solid
 * ground with two air blocks above. spawnSwarm places the bees and schedules each one's removal.
 * The WILD tag written here is what isWild, and through it the catching listener, depends on.
 */
package com.sysadex.hiveworks.world;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.item.PdcKeys;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Spawns catchable wild bee swarms near players; the bees despawn again
 * after a while.
 */
public final class WildSwarmSpawner {

    private final HiveWorksPlugin plugin;
    private final SchedulerAdapter scheduler;
    private final Random random = new Random();
    /**
     * Per-player epoch milliseconds of the last swarm; a concurrent map because trySpawn runs from
     * per-player scheduled tasks rather than the global timer.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Handle of the repeating check; null while it is not running, so stop does nothing before
     * start.
     */
    private ScheduledTask task;

    public WildSwarmSpawner(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = plugin.schedulers();
    }

    public void start() {
        if (!plugin.configManager().wildSwarm()) {
            plugin.getLogger().info("Wild swarm spawner disabled by config.");
            return;
        }
        // Seconds become ticks at 20 per second, e.g. 30 seconds gives a 600-tick period; the
        // first run waits 200 ticks.
        long period = plugin.configManager().wildSwarmCheckSeconds() * 20L;
        task = scheduler.runGlobalTimer(this::tick, 200L, period);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each attempt is handed to the adapter's per-player execution instead of running
            // inside the global timer.
            scheduler.executeFor(player, () -> trySpawn(player));
        }
    }

    private void trySpawn(Player player) {
        long now = System.currentTimeMillis();
        World world = player.getWorld();
        World.Environment env = world.getEnvironment();
        // Only the overworld and the nether get swarms; the end and custom environments are
        // skipped.
        if (env != World.Environment.NORMAL && env != World.Environment.NETHER) return;

        if (plugin.configManager().isWorldBlacklisted(world.getName())) return;

        if (env == World.Environment.NORMAL && !isDay(world)) return;

        long cooldown = plugin.configManager().wildSwarmCooldownMinutes() * 60_000L;
        long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // A player with no earlier swarm has last 0 and passes at once; the cooldown is stored
        // only after a location was found.
        if (now - last < cooldown) return;
        // Continues about 35% of the time once the other checks pass.
        if (random.nextDouble() > 0.35) return;

        Location location = env == World.Environment.NETHER
            ? findNetherLocation(player)
            : findOverworldLocation(player);
        if (location == null) return;

        spawnSwarm(location, world, now);
        cooldowns.put(player.getUniqueId(), now);
    }

    private Location findOverworldLocation(Player player) {
        World world = player.getWorld();
        for (int attempt = 0; attempt < 24; attempt++) {
            int dx = random.nextInt(49) - 24;
            int dz = random.nextInt(49) - 24;
            // Offsets run -24..24; this skips the 15 by 15 square around the player, so a swarm is
            // at least 8 blocks away on the x or the z axis.
            if (Math.abs(dx) < 8 && Math.abs(dz) < 8) continue;
            int x = player.getLocation().getBlockX() + dx;
            int z = player.getLocation().getBlockZ() + dz;
            // x >> 4 turns a block coordinate into its chunk coordinate, e.g. 37 gives chunk 2;
            // columns that are unloaded or not owned by the current thread are skipped.
            if (!SchedulerAdapter.ownedNow(world, x, z) || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
            int y = world.getHighestBlockYAt(x, z);
            Block ground = world.getBlockAt(x, y, z);
            Block hover = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (!ground.getType().isSolid() || !hover.getType().isAir() || !head.getType().isAir()) continue;
            String biome = world.getBiome(x, y, z).name().toUpperCase(Locale.ROOT);
            // No species for the surface biome: try a cave further down in this column.
            if (plugin.speciesRegistry().byBiome(biome).isEmpty()) {
                Location cave = findCaveLocation(world, x, z);
                if (cave != null) return cave;
                continue;
            }
            boolean flowers = FlowerScanner.scan(hover, 3).species() > 0;
            // Prefer places with flowers; after half the attempts bare ground will do.
            if (flowers || attempt >= 12) return hover.getLocation().add(0.5, 0, 0.5);
        }
        return null;
    }

    /**
     * Looks at random heights in the given column for solid ground with two
     * air blocks above it, in a biome that has a species.
     */
    private Location findCaveLocation(World world, int x, int z) {
        // The caller already checked this column for ownership and a loaded chunk, so only the
        // blocks are tested; y is drawn from -40..49.
        for (int attempt = 0; attempt < 8; attempt++) {
            int y = -40 + random.nextInt(90);
            Block ground = world.getBlockAt(x, y, z);
            Block hover = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (!ground.getType().isSolid() || !hover.getType().isAir() || !head.getType().isAir()) continue;
            String biome = world.getBiome(x, y, z).name().toUpperCase(Locale.ROOT);
            if (plugin.speciesRegistry().byBiome(biome).isPresent()) {
                return hover.getLocation().add(0.5, 0, 0.5);
            }
        }
        return null;
    }

    /** Picks a random spot near the player with solid ground and two air
     *  blocks above it, in a biome that has a species. */
    private Location findNetherLocation(Player player) {
        World world = player.getWorld();
        for (int attempt = 0; attempt < 24; attempt++) {
            int dx = random.nextInt(49) - 24;
            int dz = random.nextInt(49) - 24;
            int x = player.getLocation().getBlockX() + dx;
            int z = player.getLocation().getBlockZ() + dz;
            if (!SchedulerAdapter.ownedNow(world, x, z) || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
            // Heights are drawn at random in 32..121, and unlike the overworld search there is no
            // minimum distance from the player.
            int y = 32 + random.nextInt(90);
            Block ground = world.getBlockAt(x, y, z);
            Block hover = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (!ground.getType().isSolid() || !hover.getType().isAir() || !head.getType().isAir()) continue;
            String biome = world.getBiome(x, y, z).name().toUpperCase(Locale.ROOT);
            if (plugin.speciesRegistry().byBiome(biome).isEmpty()) continue;
            return hover.getLocation().add(0.5, 0, 0.5);
        }
        return null;
    }

    private void spawnSwarm(Location center, World world, long now) {
        int max = plugin.configManager().wildSwarmMaxBees();
        // With max 6, nextInt(4) gives 3..6 bees; with max 2 the bound is raised to 1, giving 3,
        // which is then capped to 2.
        int count = Math.min(max, 3 + random.nextInt(Math.max(1, max - 2)));
        long lifetimeTicks = despawnTicks(world);
        for (int i = 0; i < count; i++) {
            Location spot = center.clone().add(
                random.nextDouble() * 4 - 2,
                random.nextDouble() * 2,
                random.nextDouble() * 4 - 2);
            // Spots scatter up to 2 blocks sideways and 2 up and can leave the region the current
            // thread owns; those bees are skipped, so fewer than count may appear.
            if (!SchedulerAdapter.ownedNow(spot)) continue;
            // The tags are set in the spawn callback, before the bee is added to the world, so
            // isWild already holds when any listener first sees it.
            Bee bee = world.spawn(spot, Bee.class, entity -> {
                entity.setPersistent(true);
                entity.setRemoveWhenFarAway(true);
                PersistentDataContainer pdc = entity.getPersistentDataContainer();
                pdc.set(PdcKeys.WILD, PersistentDataType.BYTE, (byte) 1);
                pdc.set(PdcKeys.SPAWNED_AT, PersistentDataType.LONG, now);
            });
            // Remove the bee again once its lifetime is over.
            scheduler.runForLater(bee, () -> despawnIfWild(bee), lifetimeTicks);
        }
    }

    private void despawnIfWild(Bee bee) {
        // isValid is false once the bee was caught, killed or unloaded, so a bee that is already
        // gone is left alone.
        if (bee.isValid() && isWild(bee)) bee.remove();
    }

    /** Overworld swarms vanish at nightfall at the latest. Nether swarms last
     *  the full configured lifetime. */
    private long despawnTicks(World world) {
        // Minutes become ticks, so 10 minutes is 12000 ticks.
        long lifetimeTicks = plugin.configManager().wildSwarmLifetimeMinutes() * 60L * 20L;
        if (world.getEnvironment() == World.Environment.NETHER) return Math.max(20L, lifetimeTicks);
        long time = world.getTime() % 24000L;
        // Ticks until time 12300, wrapping past 24000: at 6000 this is 6300, and at 23900 it is
        // 12400. The smaller of this and the lifetime is used, but never less than 20 ticks.
        long untilNight = time < 12300L ? 12300L - time : (24000L - time) + 12300L;
        return Math.max(20L, Math.min(lifetimeTicks, untilNight));
    }

    public static boolean isWild(Bee bee) {
        Byte flag = bee.getPersistentDataContainer().get(PdcKeys.WILD, PersistentDataType.BYTE);
        // An untagged bee yields null and counts as not wild.
        return flag != null && flag == 1;
    }

    private boolean isDay(World world) {
        if (world.getEnvironment() == World.Environment.NETHER) return true;
        long time = world.getTime() % 24000L;
        // Day is a time below 12300 or above 23850, e.g. 23900 counts as day again.
        return time < 12300L || time > 23850L;
    }

}
