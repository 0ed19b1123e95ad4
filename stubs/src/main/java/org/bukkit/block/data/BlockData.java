// Part of the stand-in for the Paper server API: a block's type and state, as
// "minecraft:chest[facing=north]".
package org.bukkit.block.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockData {
    private static final Map<String, BlockData> KNOWN = new ConcurrentHashMap<>();

    private final String value;

    private BlockData(String value) {
        this.value = value;
    }

    /** Reads "minecraft:stone", or a bare "stone" in the minecraft namespace. */
    public static BlockData parse(String text) {
        String trimmed = text.trim().toLowerCase(java.util.Locale.ROOT);
        if (trimmed.isEmpty() || !trimmed.matches("([a-z0-9_.-]+:)?[a-z0-9_/.-]+(\\[[a-z0-9_=,]*])?")) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        int bracket = trimmed.indexOf('[');
        String full = (bracket < 0 ? trimmed : trimmed.substring(0, bracket)).contains(":") ? trimmed : "minecraft:" + trimmed;
        return KNOWN.computeIfAbsent(full, BlockData::new);
    }

    /** The block type alone, such as "minecraft:chest". */
    public String getMaterialKey() {
        int bracket = value.indexOf('[');
        return bracket < 0 ? value : value.substring(0, bracket);
    }

    public String getAsString() {
        return value;
    }

    public boolean matches(BlockData other) {
        return other != null && value.equals(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && value.equals(data.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
