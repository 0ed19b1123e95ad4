// Part of the stand-in for the Paper server API: a custom biome source a world may name. The
// stand-in's worlds generate with their own, so it carries no behaviour.
package org.bukkit.generator;

public abstract class BiomeProvider {
}
