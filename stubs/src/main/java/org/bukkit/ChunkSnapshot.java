// Part of the stand-in for the Paper server API: a frozen copy of a chunk's blocks and biomes.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final BlockData[] blocks;
    private final Biome[] biomes;

    ChunkSnapshot(BlockData[] blocks, Biome[] biomes) {
        this.blocks = blocks;
        this.biomes = biomes;
    }

    public BlockData getBlockData(int localX, int y, int localZ) {
        return blocks[Chunk.index(localX, y, localZ)];
    }

    public Biome getBiome(int localX, int y, int localZ) {
        return biomes[Chunk.biomeIndex(localX, y, localZ)];
    }
}
