// Part of the stand-in for the Paper server API: one generated structure and its pieces.
package org.bukkit.generator.structure;

import java.util.Collection;
import java.util.List;
import org.bukkit.util.BoundingBox;

public class GeneratedStructure {
    private final Structure structure;
    private final BoundingBox boundingBox;
    private final List<StructurePiece> pieces;

    /**
     * Bukkit's GeneratedStructure is an interface and has no such constructor.
     */
    public GeneratedStructure(Structure structure, BoundingBox boundingBox, List<StructurePiece> pieces) {
        this.structure = structure;
        this.boundingBox = boundingBox;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Collection<StructurePiece> getPieces() {
        return pieces;
    }
}
