// Part of the stand-in for the Paper server API: one 16x16 column of blocks and biomes.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;

public class Chunk {
    /**
     * Every chunk here spans y -64 until 320, while a real world takes its height range from its
     * dimension.
     */
    static final int MIN_Y = -64;
    static final int HEIGHT = 384;
    /** Blocks whose state is a block entity. */
    static final Set<String> BLOCK_ENTITIES = Set.of("minecraft:chest", "minecraft:barrel", "minecraft:furnace");

    private final World world;
    private final int x;
    private final int z;
    private final List<GeneratedStructure> structures;
    private final BlockData[] blocks = new BlockData[HEIGHT * 256];
    /** One biome for each 4x4x4 cell, as the game stores them. */
    private final Biome[] biomes = new Biome[HEIGHT / 4 * 16];

    Chunk(World world, int x, int z, List<GeneratedStructure> structures) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.structures = structures;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
            .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
            .toArray(Entity[]::new);
    }

    /**
     * Only chests, barrels and furnaces count here, whereas Paper returns the state of every block
     * entity in the chunk.
     */
    public BlockState[] getTileEntities() {
        List<BlockState> states = new ArrayList<>();
        for (int index = 0; index < blocks.length; index++) {
            if (BLOCK_ENTITIES.contains(blocks[index].getMaterialKey())) {
                int localX = index & 15;
                int localZ = (index >> 4) & 15;
                int y = MIN_Y + (index >> 8);
                states.add(new BlockState(world, x * 16 + localX, y, z * 16 + localZ, blocks[index]));
            }
        }
        return states.toArray(BlockState[]::new);
    }

    public Collection<GeneratedStructure> getStructures() {
        return List.copyOf(structures);
    }

    /** Copies the blocks and biomes as they are now; later edits are not seen. */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain, boolean includeLightData) {
        return new ChunkSnapshot(blocks.clone(), biomes.clone());
    }

    public BlockData blockData(int localX, int y, int localZ) {
        return blocks[index(localX, y, localZ)];
    }

    public void setBlockData(int localX, int y, int localZ, BlockData data) {
        blocks[index(localX, y, localZ)] = data;
    }

    Biome biome(int localX, int y, int localZ) {
        return biomes[biomeIndex(localX, y, localZ)];
    }

    void setBiome(int localX, int y, int localZ, Biome biome) {
        biomes[biomeIndex(localX, y, localZ)] = biome;
    }

    static int index(int localX, int y, int localZ) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) throw new IllegalArgumentException("Height " + y + " is outside the world");
        return (y - MIN_Y) * 256 + localZ * 16 + localX;
    }

    static int biomeIndex(int localX, int y, int localZ) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) throw new IllegalArgumentException("Height " + y + " is outside the world");
        return ((y - MIN_Y) >> 2) * 16 + (localZ >> 2) * 4 + (localX >> 2);
    }
}
