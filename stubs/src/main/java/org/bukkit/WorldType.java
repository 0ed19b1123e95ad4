// Part of the stand-in for the Paper server API.
package org.bukkit;

public enum WorldType {
    NORMAL,
    FLAT,
    LARGE_BIOMES,
    AMPLIFIED
}
