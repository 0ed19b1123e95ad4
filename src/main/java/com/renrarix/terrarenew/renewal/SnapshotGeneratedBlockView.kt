/*
 * Adapts a Bukkit ChunkSnapshot to GeneratedBlockView, answering block and biome lookups from the
 * snapshot.
 */
package com.renrarix.terrarenew.renewal

import org.bukkit.ChunkSnapshot
import org.bukkit.block.Biome
import org.bukkit.block.data.BlockData

class SnapshotGeneratedBlockView(
    private val snapshot: ChunkSnapshot,
) : GeneratedBlockView {
    /**
     * Coordinates are local to the chunk; results reflect the chunk as captured, not later world
     * edits.
     */
    override fun blockData(localX: Int, y: Int, localZ: Int): BlockData =
        snapshot.getBlockData(localX, y, localZ)

    override fun biome(localX: Int, y: Int, localZ: Int): Biome =
        snapshot.getBiome(localX, y, localZ)
}
