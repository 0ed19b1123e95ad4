/*
 * Bundles one generated chunk's coordinates, block view, block entities and entities.
 */
package com.renrarix.terrarenew.renewal

data class GeneratedChunkData(
    val chunkX: Int,
    val chunkZ: Int,
    val blocks: GeneratedBlockView,
    val blockEntities: List<GeneratedBlockEntityData>,
    val entities: List<GeneratedEntityData>
)
