// Part of the stand-in for the Paper server API: a structure type, known by its key.
package org.bukkit.generator.structure;

import org.bukkit.NamespacedKey;

public class Structure {
    private final NamespacedKey key;

    public Structure(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
