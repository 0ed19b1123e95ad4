// Part of the stand-in for the Paper server API: one block position of a world.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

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

    public BlockData getBlockData() {
        return BlockState.read(world, x, y, z);
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /** The stand-in has no block physics, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        BlockState.write(world, x, y, z, data);
    }
}
