// Part of the stand-in for the Paper server API.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
