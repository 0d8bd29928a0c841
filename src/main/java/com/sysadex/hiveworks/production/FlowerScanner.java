/*
 * Counts flowers in a square of block columns around a centre block, from two blocks below it to
 * three above. Any chunk that SchedulerAdapter.ownedChunkNow reports as not owned at that moment
 * is skipped. scan returns the number of distinct species, the total flower count, whether any
 * rare plant was seen and the set of material names found. displayName turns those names into
 * Russian labels on request.
 */
package com.sysadex.hiveworks.production;

import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Scans the area around a hive and summarizes the flowers found there. */
public final class FlowerScanner {

    /**
     * When isRu is false, the material name is returned unchanged. Names missing from RU_NAMES
     * also fall back to the raw key.
     */
    public static String displayName(String key, boolean isRu) {
        if (!isRu) return key;
        return RU_NAMES.getOrDefault(key, key);
    }

    /**
     * Finding any of these sets the result's rare flag. PITCHER_PLANT is also in TALL, so it is
     * counted once and still marks the result as rare.
     */
    private static final Set<String> RARE = Set.of(
            "TORCHFLOWER", "LILY_OF_THE_VALLEY", "CACTUS_FLOWER", "WILDFLOWERS", "PITCHER_PLANT");
    private static final Set<String> TALL = Set.of("SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "PITCHER_PLANT");

    private FlowerScanner() {}

    /** The result of a flower scan. */
    public record Result(int species, int count, boolean rare, Set<String> names) {
        /**
         * Used when the block has no world: zero species and zero count, not rare, and no names.
         */
        public static Result empty() { return new Result(0, 0, false, Collections.emptySet()); }
    }

    /**
     * Covers (2 * radius + 1) squared columns of six blocks each, so radius 2 checks 25 columns
     * and 150 blocks. A negative radius skips the loops and gives zero counts.
     */
    public static Result scan(Block center, int radius) {
        World world = center.getWorld();
        if (world == null) return Result.empty();
        Set<String> names = new HashSet<>();
        boolean rare = false;
        int count = 0;
        int cx = center.getX(), cy = center.getY(), cz = center.getZ();
        // MIN_VALUE never matches a real chunk coordinate, so ownership is always queried for the
        // first column.
        int lastChunkX = Integer.MIN_VALUE, lastChunkZ = Integer.MIN_VALUE;
        boolean ownedChunk = false;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = cx + dx, z = cz + dz;
                // An arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1 and
                // x = 15 in chunk 0.
                int chunkX = x >> 4, chunkZ = z >> 4;
                // Ownership is cached only for the previous column's chunk, so it is queried again
                // each time the inner z loop crosses a chunk border.
                if (chunkX != lastChunkX || chunkZ != lastChunkZ) {
                    lastChunkX = chunkX;
                    lastChunkZ = chunkZ;
                    ownedChunk = SchedulerAdapter.ownedChunkNow(world, chunkX, chunkZ);
                }
                if (!ownedChunk) continue;
                for (int dy = -2; dy <= 3; dy++) {
                    Block block = world.getBlockAt(x, cy + dy, z);
                    Material type = block.getType();
                    String key = type.name();
                    // Names in TALL are counted whether or not Tag.FLOWERS covers that material.
                    if (Tag.FLOWERS.isTagged(type) || TALL.contains(key)) {
                        // Count a tall flower only once, at its lower half
                        if (TALL.contains(key) && world.getBlockAt(x, cy + dy - 1, z).getType() == type) continue;
                        count++;
                        names.add(key);
                        if (RARE.contains(key)) rare = true;
                    }
                }
            }
        }
        // The species value is the number of distinct material names. The name set is returned
        // inside an unmodifiable wrapper.
        return new Result(names.size(), count, rare, Collections.unmodifiableSet(names));
    }

    /** Human-readable Russian names for scanned plant IDs. */
    private static final Map<String, String> RU_NAMES = Map.ofEntries(
            Map.entry("DANDELION",          "одуванчик"),
            Map.entry("POPPY",              "мак"),
            Map.entry("BLUE_ORCHID",        "синяя орхидея"),
            Map.entry("ALLIUM",             "декоративный лук"),
            Map.entry("AZURE_BLUET",        "хатьма"),
            Map.entry("RED_TULIP",          "красный тюльпан"),
            Map.entry("ORANGE_TULIP",       "оранжевый тюльпан"),
            Map.entry("WHITE_TULIP",        "белый тюльпан"),
            Map.entry("PINK_TULIP",         "розовый тюльпан"),
            Map.entry("OXEYE_DAISY",        "ромашка"),
            Map.entry("CORNFLOWER",         "васильёк"),
            Map.entry("LILY_OF_THE_VALLEY", "ландыш"),
            Map.entry("TORCHFLOWER",        "факельник"),
            Map.entry("CACTUS_FLOWER",      "кактусовый цветок"),
            Map.entry("WILDFLOWERS",        "полевые цветы"),
            Map.entry("PITCHER_PLANT",      "непентес"),
            Map.entry("SUNFLOWER",          "подсолнух"),
            Map.entry("LILAC",              "сирень"),
            Map.entry("ROSE_BUSH",          "розовый куст"),
            Map.entry("PEONY",              "пион")
    );
}
