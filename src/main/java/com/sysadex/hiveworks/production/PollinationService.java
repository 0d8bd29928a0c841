/*
 * In pollination mode, advances unripe crops around a hive by one growth stage, each on a random
 * roll. The crops scanned lie within the configured radius and from one block below the hive to
 * one above it. The chance grows with the number of bees up to a configured cap. candleBonus then
 * adds up to 0.10 on top of that cap. Any column in a chunk that SchedulerAdapter.ownedChunkNow
 * reports as not owned is skipped.
 */
package com.sysadex.hiveworks.production;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;

/** Advances nearby crops by one growth stage when a hive runs pollination mode. */
public final class PollinationService {

    /**
     * Only these materials are touched, and each must also carry Ageable block data to be
     * advanced.
     */
    private static final Set<Material> CROPS = Set.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.NETHER_WART, Material.SWEET_BERRY_BUSH, Material.COCOA);

    private final HiveWorksPlugin plugin;

    public PollinationService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs one pollination pass around a hive. */
    public void tick(HiveData hive, World world, Random random) {
        if (hive.mode() != HiveMode.POLLINATION) return;
        if (!plugin.configManager().pollination()) return;
        int bees = hive.occupiedBees();
        if (bees == 0) return;

        // For example, a per-bee chance of 0.02 with 5 bees gives 0.10, unless the configured cap
        // is lower.
        double chance = Math.min(plugin.configManager().pollinationMaxChance(),
                plugin.configManager().pollinationChancePerBee() * bees);
        // The candle bonus is added after the cap, so the final chance can exceed
        // pollinationMaxChance by up to 0.10.
        chance += candleBonus(world, hive.pos().x(), hive.pos().y(), hive.pos().z());
        // A chance of zero or less skips the crop scan entirely.
        if (chance <= 0) return;

        int radius = plugin.configManager().pollinationRadius();
        int cx = hive.pos().x(), cy = hive.pos().y(), cz = hive.pos().z();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                // Unlike FlowerScanner, ownership is queried afresh for every column rather than
                // cached per chunk.
                if (!SchedulerAdapter.ownedChunkNow(world, x >> 4, z >> 4)) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    Block block = world.getBlockAt(x, cy + dy, z);
                    if (!CROPS.contains(block.getType())) continue;
                    if (!(block.getBlockData() instanceof Ageable crop)) continue;
                    // Fully grown crops are skipped, so setAge never goes past the maximum age.
                    if (crop.getAge() >= crop.getMaximumAge()) continue;
                    // Each crop is rolled separately, so one pass can advance several crops or
                    // none.
                    if (random.nextDouble() < chance) {
                        crop.setAge(crop.getAge() + 1);
                        // Passing false sets the new age without triggering physics updates on
                        // neighbouring blocks.
                        block.setBlockData(crop, false);
                    }
                }
            }
        }
    }

    /** Counts nearby candle columns (at most two) as a small bonus. */
    private double candleBonus(World world, int cx, int cy, int cz) {
        int found = 0;
        // The found < 2 conditions stop the scan as soon as two candle columns are counted.
        for (int dx = -4; dx <= 4 && found < 2; dx++) {
            for (int dz = -4; dz <= 4 && found < 2; dz++) {
                int x = cx + dx, z = cz + dz;
                if (!SchedulerAdapter.ownedChunkNow(world, x >> 4, z >> 4)) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    String type = world.getBlockAt(x, cy + dy, z).getType().name();
                    // Matches the plain candle and every material whose name ends in "_CANDLE",
                    // such as the coloured candles.
                    if (type.equals("CANDLE") || type.endsWith("_CANDLE")) {
                        found++;
                        // Breaking after the first candle counts a column once, however many
                        // candles are stacked in it.
                        break;
                    }
                }
            }
        }
        // Returns 0, 0.05 or 0.10.
        return found * 0.05; // up to 10% extra pollination chance
    }
}
