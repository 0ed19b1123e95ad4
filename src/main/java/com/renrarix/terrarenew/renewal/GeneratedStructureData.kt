/*
 * Value record for one structure: its key, overall box, piece boxes and chunk data keyed by
 * integer pairs.
 */
package com.renrarix.terrarenew.renewal

import org.bukkit.util.BoundingBox

data class GeneratedStructureData(
    val key: String,
    val boundingBox: BoundingBox,
    val pieces: List<BoundingBox>,
    val chunks: Map<Pair<Int, Int>, GeneratedChunkData>,
)
