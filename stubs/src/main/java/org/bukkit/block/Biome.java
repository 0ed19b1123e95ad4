// Part of the stand-in for the Paper server API: the biomes its generator uses.
package org.bukkit.block;

public enum Biome {
    PLAINS,
    FOREST,
    DESERT
}
