/*
 * Sets out what a generation backend supplies. The two generate methods complete futures with
 * freshly generated chunk or structure data. The restore methods write one block entity or entity
 * from that data into a world and report the outcome as a Boolean. profile names the
 * GenerationProfile the implementation serves.
 */
package com.renrarix.terrarenew.nms

import com.renrarix.terrarenew.renewal.GeneratedBlockEntityData
import com.renrarix.terrarenew.renewal.GeneratedChunkData
import com.renrarix.terrarenew.renewal.GeneratedEntityData
import com.renrarix.terrarenew.renewal.GeneratedStructureData
import java.util.concurrent.CompletableFuture
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.util.BoundingBox

/** Generates fresh copies of chunks and structures and writes their block entities and entities back. */
interface NmsRenewalAdapter {
    val profile: GenerationProfile

    fun generateChunk(sourceWorld: World, chunkX: Int, chunkZ: Int): CompletableFuture<GeneratedChunkData>

    fun generateStructure(
        sourceWorld: World,
        structureKey: NamespacedKey,
        expectedBounds: BoundingBox,
        expectedPieces: List<BoundingBox>,
        startChunkX: Int,
        startChunkZ: Int,
    ): CompletableFuture<GeneratedStructureData>

    fun restoreBlockEntity(world: World, data: GeneratedBlockEntityData): Boolean

    fun restoreEntity(world: World, data: GeneratedEntityData): Boolean
}
