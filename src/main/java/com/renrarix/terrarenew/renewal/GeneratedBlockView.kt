/*
 * Reads generated block data and biome at a chunk-local x and z and a world y.
 */
package com.renrarix.terrarenew.renewal

import org.bukkit.block.Biome
import org.bukkit.block.data.BlockData

interface GeneratedBlockView {
    fun blockData(localX: Int, y: Int, localZ: Int): BlockData
    fun biome(localX: Int, y: Int, localZ: Int): Biome
}
