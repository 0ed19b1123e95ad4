// Part of the stand-in for the Paper server API: the world generator. Everything it makes follows
// from the seed and the position alone, so two worlds of one seed are alike block for block.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.generator.structure.StructurePiece;
import org.bukkit.util.BoundingBox;

/**
 * Builds each chunk column by column from seeded value noise, with a height near 64 and three
 * biomes, then stamps in the pyramid and well of its region where their boxes cross the chunk, and
 * sometimes a buried chest; World calls structuresMeeting before generate and animals after.
 */
final class TerrainGenerator {
    /** One structure is placed inside each square region of this many blocks. */
    static final int REGION = 128;
    static final Structure DESERT_PYRAMID = new Structure(NamespacedKey.minecraft("desert_pyramid"));
    static final Structure DESERT_WELL = new Structure(NamespacedKey.minecraft("desert_well"));

    record Animal(EntityType type, double x, double y, double z) {
    }

    private static final BlockData AIR = BlockData.parse("minecraft:air");
    private static final BlockData BEDROCK = BlockData.parse("minecraft:bedrock");
    private static final BlockData STONE = BlockData.parse("minecraft:stone");
    private static final BlockData DIRT = BlockData.parse("minecraft:dirt");
    private static final BlockData GRASS = BlockData.parse("minecraft:grass_block");
    private static final BlockData SAND = BlockData.parse("minecraft:sand");
    private static final BlockData SANDSTONE = BlockData.parse("minecraft:sandstone");
    private static final BlockData TERRACOTTA = BlockData.parse("minecraft:orange_terracotta");
    private static final BlockData CHEST = BlockData.parse("minecraft:chest");
    private static final BlockData WATER = BlockData.parse("minecraft:water");
    private static final EntityType[] ANIMALS = {EntityType.PIG, EntityType.COW, EntityType.SHEEP};

    private final long seed;
    private final boolean structures;

    TerrainGenerator(long seed, boolean structures) {
        this.seed = seed;
        this.structures = structures;
    }

    int surface(int x, int z) {
        return 64 + (int) Math.round((noise(x / 32.0, z / 32.0, 1) - 0.5) * 16);
    }

    Biome biome(int x, int z) {
        double value = noise(x / 96.0, z / 96.0, 2);
        return value < 0.35 ? Biome.DESERT : value > 0.65 ? Biome.FOREST : Biome.PLAINS;
    }

    /** The structures whose box meets the chunk's column. */
    List<GeneratedStructure> structuresMeeting(int chunkX, int chunkZ) {
        if (!structures) return List.of();
        // Structures lie inside their own region, so only the chunk's region can hold them.
        BoundingBox column = new BoundingBox(chunkX * 16, Chunk.MIN_Y, chunkZ * 16, chunkX * 16 + 16, Chunk.MIN_Y + Chunk.HEIGHT, chunkZ * 16 + 16);
        return structuresIn(Math.floorDiv(chunkX * 16, REGION), Math.floorDiv(chunkZ * 16, REGION)).stream()
            .filter(structure -> structure.getBoundingBox().overlaps(column))
            .toList();
    }

    /**
     * A pyramid of three pieces: a hollow hall of 21 by 21 blocks holding a chest, and two towers
     * on its corners; and beside the hall's first corner a well of one piece, 5 by 5 blocks. Boxes
     * end at the far side of their last blocks.
     */
    List<GeneratedStructure> structuresIn(int regionX, int regionZ) {
        // Every region gets one pyramid and one well whatever its biome, unlike vanilla
        // generation, where both form only in desert biomes.
        long hash = hash(regionX, regionZ, 3);
        int x = regionX * REGION + 16 + (int) Math.floorMod(hash, 80L);
        int z = regionZ * REGION + 16 + (int) Math.floorMod(hash >>> 20, 80L);
        int y = surface(x + 10, z + 10);
        List<StructurePiece> pieces = List.of(
            new StructurePiece(new BoundingBox(x, y, z, x + 21, y + 7, z + 21)),
            new StructurePiece(new BoundingBox(x, y + 7, z, x + 5, y + 15, z + 5)),
            new StructurePiece(new BoundingBox(x + 16, y + 7, z + 16, x + 21, y + 15, z + 21))
        );
        int wellY = surface(x + 23, z + 2);
        BoundingBox well = new BoundingBox(x + 21, wellY, z, x + 26, wellY + 2, z + 5);
        return List.of(
            new GeneratedStructure(DESERT_PYRAMID, new BoundingBox(x, y, z, x + 21, y + 15, z + 21), pieces),
            new GeneratedStructure(DESERT_WELL, well, List.of(new StructurePiece(well)))
        );
    }

    void generate(Chunk chunk) {
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunk.getX() * 16 + localX;
                int z = chunk.getZ() * 16 + localZ;
                int surface = surface(x, z);
                Biome biome = biome(x, z);
                boolean desert = biome == Biome.DESERT;
                for (int y = Chunk.MIN_Y; y < Chunk.MIN_Y + Chunk.HEIGHT; y++) {
                    // Only the lowest layer is bedrock, unlike the vanilla overworld, whose floor
                    // mixes bedrock through several layers.
                    BlockData data = y == Chunk.MIN_Y ? BEDROCK
                        : y < surface - 3 ? STONE
                        : y < surface ? (desert ? SANDSTONE : DIRT)
                        : y == surface ? (desert ? SAND : GRASS)
                        : AIR;
                    chunk.setBlockData(localX, y, localZ, data);
                    chunk.setBiome(localX, y, localZ, biome);
                }
            }
        }
        for (GeneratedStructure structure : chunk.getStructures()) build(chunk, structure);
        // About one chunk in four without a structure holds a chest buried under its surface.
        long hash = hash(chunk.getX(), chunk.getZ(), 5);
        if (chunk.getStructures().isEmpty() && Math.floorMod(hash, 4L) == 0) {
            int localX = (int) Math.floorMod(hash >>> 8, 16L);
            int localZ = (int) Math.floorMod(hash >>> 16, 16L);
            chunk.setBlockData(localX, surface(chunk.getX() * 16 + localX, chunk.getZ() * 16 + localZ) - 2, localZ, CHEST);
        }
    }

    private void build(Chunk chunk, GeneratedStructure structure) {
        BoundingBox hall = structure.getPieces().iterator().next().getBoundingBox();
        int hallX = (int) hall.getMinX();
        int hallY = (int) hall.getMinY();
        int hallZ = (int) hall.getMinZ();
        for (StructurePiece piece : structure.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            for (int x = Math.max((int) box.getMinX(), chunk.getX() * 16); x < Math.min((int) box.getMaxX(), chunk.getX() * 16 + 16); x++) {
                for (int z = Math.max((int) box.getMinZ(), chunk.getZ() * 16); z < Math.min((int) box.getMaxZ(), chunk.getZ() * 16 + 16); z++) {
                    for (int y = (int) box.getMinY(); y < (int) box.getMaxY(); y++) {
                        BlockData data;
                        if (structure.getStructure() == DESERT_WELL) {
                            // A sandstone basin holding water in its middle.
                            boolean middle = y > box.getMinY() && Math.abs(x - (box.getMinX() + 2)) <= 1 && Math.abs(z - (box.getMinZ() + 2)) <= 1;
                            data = middle ? WATER : SANDSTONE;
                        } else if (!box.equals(hall)) {
                            data = TERRACOTTA;
                        } else if (x == hallX + 10 && y == hallY + 1 && z == hallZ + 10) {
                            // The hall holds a single chest, whereas the vanilla desert pyramid
                            // keeps four chests in a buried room below.
                            data = CHEST;
                        } else if (x == hallX + 10 && z == hallZ && (y == hallY + 1 || y == hallY + 2)) {
                            data = AIR;
                        } else {
                            boolean wall = x == hallX || x == hallX + 20 || z == hallZ || z == hallZ + 20 || y == hallY || y == hallY + 6;
                            data = wall ? SANDSTONE : AIR;
                        }
                        chunk.setBlockData(x & 15, y, z & 15, data);
                    }
                }
            }
        }
    }

    /** About one chunk in three holds an animal made with it, standing on the surface. */
    List<Animal> animals(Chunk chunk) {
        long hash = hash(chunk.getX(), chunk.getZ(), 4);
        if (Math.floorMod(hash, 3L) != 0) return List.of();
        int x = chunk.getX() * 16 + (int) Math.floorMod(hash >>> 8, 16L);
        int z = chunk.getZ() * 16 + (int) Math.floorMod(hash >>> 16, 16L);
        List<Animal> animals = new ArrayList<>();
        animals.add(new Animal(ANIMALS[(int) Math.floorMod(hash >>> 24, 3L)], x + 0.5, surface(x, z) + 1, z + 0.5));
        return animals;
    }

    /** Smoothed value noise in [0, 1), from the seed and the grid around the point. */
    private double noise(double x, double z, long salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(unit(hash(x0, z0, salt)), unit(hash(x0 + 1, z0, salt)), fx);
        double bottom = lerp(unit(hash(x0, z0 + 1, salt)), unit(hash(x0 + 1, z0 + 1, salt)), fx);
        return lerp(top, bottom, fz);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double unit(long hash) {
        return (hash >>> 11) * 0x1.0p-53;
    }

    private long hash(long a, long b, long salt) {
        long value = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
