// Part of the stand-in for the Paper server API: a captured block, written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final BlockData data;

    public BlockState(World world, int x, int y, int z, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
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

    public BlockState copy() {
        return new BlockState(world, x, y, z, data);
    }

    public BlockState copy(Location location) {
        return new BlockState(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), data);
    }

    /**
     * Writes the state back. Without force, a block whose type changed since the capture is left
     * alone and false is answered.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && !read(world, x, y, z).getMaterialKey().equals(data.getMaterialKey())) return false;
        write(world, x, y, z, data);
        return true;
    }

    static BlockData read(World world, int x, int y, int z) {
        return world.getChunkAt(x >> 4, z >> 4).blockData(x & 15, y, z & 15);
    }

    static void write(World world, int x, int y, int z, BlockData data) {
        world.getChunkAt(x >> 4, z >> 4).setBlockData(x & 15, y, z & 15, data);
    }
}
