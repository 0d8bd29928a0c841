// Stand-in of Paper's org.bukkit.block.Block for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A view of one block position; its type and data live in the world's block map. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getStoredBlockData(x, y, z).getMaterial();
    }

    /** Replaces the block; its data becomes the default data of the new material. */
    public void setType(Material type) {
        world.setStoredBlockData(x, y, z, BlockData.of(type));
    }

    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    /** A copy of the block's data; change it and write it back with setBlockData. */
    public BlockData getBlockData() {
        return world.getStoredBlockData(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        world.setStoredBlockData(x, y, z, data.clone());
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && world == b.world && x == b.x && y == b.y && z == b.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world == null ? null : world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + (world == null ? null : world.getName()) + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
