// Part of the stand-in for the Paper server API.
package org.bukkit;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

/**
 * Gathers settings for a new world through chaining setters and passes itself to the server's
 * createWorld.
 */
public class WorldCreator {
    private final String name;
    private long seed = System.nanoTime();
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;
    private ChunkGenerator generator;
    private BiomeProvider biomeProvider;

    public WorldCreator(String name) {
        // A null name is accepted here, unlike Bukkit, which throws IllegalArgumentException.
        this.name = name;
    }

    public WorldCreator seed(long value) {
        seed = value;
        return this;
    }

    public WorldCreator environment(World.Environment value) {
        environment = value;
        return this;
    }

    public WorldCreator type(WorldType value) {
        type = value;
        return this;
    }

    public WorldCreator generateStructures(boolean value) {
        generateStructures = value;
        return this;
    }

    public WorldCreator generator(ChunkGenerator value) {
        generator = value;
        return this;
    }

    public WorldCreator biomeProvider(BiomeProvider value) {
        biomeProvider = value;
        return this;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldType type() {
        return type;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public BiomeProvider biomeProvider() {
        return biomeProvider;
    }

    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}
