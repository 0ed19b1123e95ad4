/*
 * Generates chunks and structures in the template world that TemplateWorldManager returns for a
 * source world, then copies what was generated so it can be placed back into a live world. Chunk
 * capture loads the template chunk asynchronously and then, inside scheduler.region for that
 * chunk, takes a block snapshot plus copies of block entities and entity snapshots. Structure
 * capture first picks the matching structure from its start chunk, then captures every chunk its
 * bounding box touches and merges them into one result keyed by chunk coordinates. The restore
 * methods put a stored block state or entity snapshot at its recorded position in a given world.
 */
package com.renrarix.terrarenew.nms

import com.renrarix.terrarenew.renewal.GeneratedBlockEntityData
import com.renrarix.terrarenew.renewal.GeneratedChunkData
import com.renrarix.terrarenew.renewal.GeneratedEntityData
import com.renrarix.terrarenew.renewal.GeneratedStructureData
import com.renrarix.terrarenew.renewal.SnapshotGeneratedBlockView
import com.renrarix.terrarenew.renewal.TemplateWorldManager
import com.renrarix.terrarenew.scheduler.SchedulerFacade
import java.util.concurrent.CompletableFuture
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.block.BlockState
import org.bukkit.entity.EntitySnapshot
import org.bukkit.generator.structure.GeneratedStructure
import org.bukkit.generator.structure.StructurePiece
import org.bukkit.util.BoundingBox

/** Generates chunks and structures in template worlds through the Paper API. */
class PaperGenerationAdapter(
    private val templates: TemplateWorldManager,
    private val scheduler: SchedulerFacade,
    override val profile: GenerationProfile,
) : NmsRenewalAdapter {
    /**
     * The payload must be the BlockState copy stored by captureChunk, or the cast throws
     * ClassCastException; the copy is moved to the recorded coordinates, and update(true, false)
     * forces the block type without applying physics, returning whether the update took effect.
     */
    override fun restoreBlockEntity(world: World, data: GeneratedBlockEntityData): Boolean {
        val state = data.payload as BlockState
        return state.copy(Location(world, data.x.toDouble(), data.y.toDouble(), data.z.toDouble())).update(true, false)
    }

    /**
     * Reports true whatever createEntity does; the payload must be an EntitySnapshot, and the
     * stored yaw and pitch restore the facing.
     */
    override fun restoreEntity(world: World, data: GeneratedEntityData): Boolean {
        val snapshot = data.payload as EntitySnapshot
        snapshot.createEntity(Location(world, data.x, data.y, data.z, data.yaw, data.pitch))
        return true
    }

    override fun generateChunk(
        sourceWorld: World,
        chunkX: Int,
        chunkZ: Int,
    ): CompletableFuture<GeneratedChunkData> = templates.templateFor(sourceWorld).thenCompose { template ->
        captureChunk(template, chunkX, chunkZ)
    }

    override fun generateStructure(
        sourceWorld: World,
        structureKey: NamespacedKey,
        expectedBounds: BoundingBox,
        expectedPieces: List<BoundingBox>,
        startChunkX: Int,
        startChunkZ: Int,
    ): CompletableFuture<GeneratedStructureData> = templates.templateFor(sourceWorld).thenCompose { template ->
        template.getChunkAtAsync(startChunkX, startChunkZ, true, true).thenCompose { chunk ->
            // Prefer a structure overlapping the expected bounds, otherwise take the closest one with the same key.
            scheduler.region(template, startChunkX, startChunkZ) {
                // A same-key structure overlapping expectedBounds wins; otherwise the same-key
                // structure whose centre is nearest wins; with no same-key structure, error throws
                // inside the region task and the returned future fails.
                chunk.structures.firstOrNull {
                    it.structure.key == structureKey && it.boundingBox.overlaps(expectedBounds)
                } ?: chunk.structures.filter { it.structure.key == structureKey }
                    .minByOrNull { distanceSquared(it.boundingBox, expectedBounds) }
                    ?: error("Generated structure $structureKey was not found in the template world")
            }
        }.thenCompose { structure -> captureStructure(template, structure) }
    }

    private fun captureStructure(
        world: World,
        structure: GeneratedStructure,
    ): CompletableFuture<GeneratedStructureData> {
        val bounds = structure.boundingBox
        // floorDiv rounds negative block coordinates down, so minX -17 gives chunk -2, where plain
        // division would give -1.
        val firstChunkX = Math.floorDiv(bounds.minX.toInt(), 16)
        val lastChunkX = Math.floorDiv(bounds.maxX.toInt(), 16)
        val firstChunkZ = Math.floorDiv(bounds.minZ.toInt(), 16)
        val lastChunkZ = Math.floorDiv(bounds.maxZ.toInt(), 16)
        // One capture per chunk in the inclusive rectangle, so a box spanning chunk X 2..4 and Z
        // 0..1 starts 6 captures.
        val futures = buildList {
            for (chunkX in firstChunkX..lastChunkX) for (chunkZ in firstChunkZ..lastChunkZ) {
                add(captureChunk(world, chunkX, chunkZ))
            }
        }
        // allOf completes only after every capture, so join inside thenApply does not block, and
        // one failed chunk fails the whole structure future.
        return CompletableFuture.allOf(*futures.toTypedArray()).thenApply {
            GeneratedStructureData(
                key = structure.structure.key.toString(),
                boundingBox = bounds,
                pieces = structure.pieces.map(StructurePiece::getBoundingBox),
                chunks = futures.associate { val value = it.join(); (value.chunkX to value.chunkZ) to value },
            )
        }
    }

    private fun captureChunk(
        world: World,
        chunkX: Int,
        chunkZ: Int,
    ): CompletableFuture<GeneratedChunkData> = world.getChunkAtAsync(chunkX, chunkZ, true, true).thenCompose { chunk ->
        scheduler.region(world, chunkX, chunkZ) {
            // Runs inside scheduler.region for this chunk, so the snapshot, block entity copies
            // and entity snapshots are all read in one task.
            val snapshot = chunk.getChunkSnapshot(false, true, false, false)
            GeneratedChunkData(
                chunkX = chunkX,
                chunkZ = chunkZ,
                blocks = SnapshotGeneratedBlockView(snapshot),
                blockEntities = chunk.tileEntities.map { state ->
                    GeneratedBlockEntityData(state.x, state.y, state.z, state.copy())
                },
                entities = chunk.entities.mapNotNull { entity ->
                    entity.createSnapshot()?.let { GeneratedEntityData(it, entity.location.x, entity.location.y, entity.location.z, entity.location.yaw, entity.location.pitch) }
                },
            )
        }
    }

    /**
     * Only ordering matters, so the square root is skipped; centres (0,0,0) and (3,4,0) give 25.
     */
    private fun distanceSquared(first: BoundingBox, second: BoundingBox): Double {
        val dx = first.centerX - second.centerX
        val dy = first.centerY - second.centerY
        val dz = first.centerZ - second.centerZ
        return dx * dx + dy * dy + dz * dz
    }
}
