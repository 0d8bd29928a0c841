package com.sysadex.hiveworks.hive;

import org.bukkit.block.Block;

/** Block position of a hive: world name and block coordinates. */
public record HivePos(String world, int x, int y, int z) {

    public static HivePos from(Block block) {
        return new HivePos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /** Map key of the hive, also stored in entities' persistent data, e.g. "world:3:65:3". */
    public String key() {
        return world + ":" + x + ":" + y + ":" + z;
    }

    /** Key of the chunk holding the hive, used for the per-chunk hive limit. */
    public String chunkKey() {
        return world + ":" + (x >> 4) + ":" + (z >> 4);
    }
}
