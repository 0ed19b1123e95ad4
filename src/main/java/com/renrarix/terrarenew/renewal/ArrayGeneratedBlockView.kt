/*
 * Serves generated block data and biomes for one 16-by-16 column from two flat arrays that share a
 * y-major, then z, then x layout.
 */
package com.renrarix.terrarenew.renewal

import org.bukkit.block.Biome
import org.bukkit.block.data.BlockData

internal class ArrayGeneratedBlockView(
    private val minY: Int,
    private val blockData: Array<BlockData>,
    private val biomes: Array<Biome>
) : GeneratedBlockView {
    /**
     * Example: y = minY + 1, localZ = 2, localX = 3 gives 256 + 32 + 3 = 291.
     */
    private fun index(localX: Int, y: Int, localZ: Int): Int = (y - minY) * 16 * 16 + localZ * 16 + localX

    override fun blockData(localX: Int, y: Int, localZ: Int): BlockData = blockData[index(localX, y, localZ)]

    override fun biome(localX: Int, y: Int, localZ: Int): Biome = biomes[index(localX, y, localZ)]
}
