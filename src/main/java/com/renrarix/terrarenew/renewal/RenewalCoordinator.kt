/*
 * Regenerates chunks and generated structures in place, and previews such a renewal without
 * changing anything. A renewal is queued under every chunk key it touches. It first collects
 * protection masks and fires a cancellable pre-event on the target's region thread. It then asks
 * the NMS adapter for freshly generated data and writes that data back one chunk at a time: blocks
 * in batches, then block entities, then entities. Every outcome, including a failure, ends as a
 * RenewalResult that is announced through a post-renew event. Protection providers are kept in a
 * shared concurrent map keyed by lower-cased name and consulted in name order.
 */
package com.renrarix.terrarenew.renewal

import com.renrarix.terrarenew.api.BlockPoint
import com.renrarix.terrarenew.api.ChunkRenewalTarget
import com.renrarix.terrarenew.api.CuboidMask
import com.renrarix.terrarenew.api.ProtectionMask
import com.renrarix.terrarenew.api.RenewalCause
import com.renrarix.terrarenew.api.RenewalRequest
import com.renrarix.terrarenew.api.RenewalResult
import com.renrarix.terrarenew.api.StructureRenewalTarget
import com.renrarix.terrarenew.api.TerraRenewProtectionProvider
import com.renrarix.terrarenew.event.TerraRenewPostRenewEvent
import com.renrarix.terrarenew.event.TerraRenewPreRenewEvent
import com.renrarix.terrarenew.nms.NmsRenewalAdapter
import com.renrarix.terrarenew.scheduler.SchedulerFacade
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.generator.structure.GeneratedStructure
import org.bukkit.util.BoundingBox

/**
 * Works through SchedulerFacade region tasks, so each world access runs on the scheduler for the
 * chunk it touches. blocksPerTask and entityPreservationPolicy are suppliers that are read again
 * on each use, so a changed setting applies to the next batch or entity.
 */
class RenewalCoordinator(
    private val scheduler: SchedulerFacade,
    private val adapter: NmsRenewalAdapter,
    private val blocksPerTask: () -> Int,
    private val entityPreservationPolicy: () -> EntityPreservationPolicy,
) {
    /**
     * Keys are lower-cased plugin names. Iteration goes through toSortedMap, so masks and
     * fingerprints always follow name order whatever order the providers registered in.
     */
    private val protectionProviders = ConcurrentHashMap<String, TerraRenewProtectionProvider>()
    /**
     * Receives the list of region keys for each renewal together with a factory that starts the
     * work.
     */
    private val executionQueue = RenewalExecutionQueue()

    fun registerProtectionProvider(name: String, provider: TerraRenewProtectionProvider) {
        require(name.isNotBlank()) { "Plugin name cannot be blank" }
        // The name is lower-cased, so "Foo" and "foo" share one slot and a second registration
        // replaces the first.
        protectionProviders[name.lowercase(Locale.ROOT)] = provider
    }

    fun unregisterProtectionProvider(name: String) {
        // Lower-cases the name the same way as registration. An unknown name leaves the map
        // unchanged.
        protectionProviders.remove(name.lowercase(Locale.ROOT))
    }

    /**
     * Runs on the chunk's region thread. Structure pieces in the chunk become masks, as they do in
     * prepareChunk, and provider masks are added. Players are counted among the chunk's entities.
     */
    fun previewChunk(world: World, chunkX: Int, chunkZ: Int, requestedBy: UUID?): CompletableFuture<RenewalPreview> {
        val request = RenewalRequest(ChunkRenewalTarget(world.uid, chunkX, chunkZ), RenewalCause.COMMAND, requestedBy)
        return scheduler.region(world, chunkX, chunkZ) {
            val chunk = world.getChunkAt(chunkX, chunkZ)
            val masks = chunk.structures.flatMap { it.pieces }.map { it.boundingBox.asMask() } + providerMasks(request)
            val players = chunk.entities.count { it is Player }
            RenewalPreview(players, fingerprint(players, masks, request), "${world.name} [$chunkX, $chunkZ]")
        }
    }

    /**
     * The target chunk is derived from the bounding-box centre. toInt truncates toward zero before
     * floorDiv, so a centreX of -5.5 becomes -5 and then chunk -1.
     */
    fun previewStructure(world: World, structure: GeneratedStructure, requestedBy: UUID?): CompletableFuture<RenewalPreview> {
        val bounds = structure.boundingBox
        val request = RenewalRequest(
            StructureRenewalTarget(world.uid, structure.structure.key, Math.floorDiv(bounds.centerX.toInt(), 16), Math.floorDiv(bounds.centerZ.toInt(), 16)),
            RenewalCause.COMMAND,
            requestedBy,
        )
        // Chunk ranges are inclusive on both ends. minX 10 and maxX 40 give chunk columns 0..2.
        val chunks = buildList {
            for (x in Math.floorDiv(bounds.minX.toInt(), 16)..Math.floorDiv(bounds.maxX.toInt(), 16)) {
                for (z in Math.floorDiv(bounds.minZ.toInt(), 16)..Math.floorDiv(bounds.maxZ.toInt(), 16)) add(x to z)
            }
        }
        // Starts one region task per chunk, and each task returns the UUIDs of players standing
        // inside the structure's bounds.
        val futures = chunks.map { (x, z) -> scheduler.region(world, x, z) { world.getChunkAt(x, z).entities.filterIsInstance<Player>().filter { bounds.contains(it.location.toVector()) }.map { it.uniqueId } } }
        return CompletableFuture.allOf(*futures.toTypedArray()).thenApply {
            // Players are counted by UUID after distinct, so a UUID returned by several chunk
            // tasks counts once.
            val players = futures.flatMap { it.join() }.distinct().size
            // Only provider masks are used here, unlike the chunk preview, which also masks
            // structure pieces.
            val masks = providerMasks(request)
            RenewalPreview(players, fingerprint(players, masks, request), structure.structure.key.toString())
        }
    }

    /**
     * A chunk renewal occupies a single region key. A cancelled pre-event yields CANCELLED without
     * calling the generator.
     */
    fun renewChunk(world: World, chunkX: Int, chunkZ: Int, cause: RenewalCause, requestedBy: UUID?): CompletableFuture<RenewalResult> {
        val request = RenewalRequest(ChunkRenewalTarget(world.uid, chunkX, chunkZ), cause, requestedBy)
        val key = RenewalRegionKey(world.uid, chunkX, chunkZ)
        val result = executionQueue.submit(listOf(key)) {
            prepareChunk(world, chunkX, chunkZ, request).thenCompose { prepared ->
                if (prepared.cancelled) completedCancelled(request) else adapter.generateChunk(world, chunkX, chunkZ).thenCompose { generated ->
                    applyChunk(world, generated, prepared.masks, includeOnly = null).thenApply { counts -> success(request, counts.first, counts.second.first, counts.second.second) }
                }
            }
        }
        // Wraps the queued work so that a failure becomes a FAILED result and the post event
        // always fires.
        return publishResult(result, request)
    }

    /**
     * The chunk derived from the structure's centre identifies the request and is passed to the
     * generator.
     */
    fun renewStructure(world: World, structure: GeneratedStructure, cause: RenewalCause, requestedBy: UUID?): CompletableFuture<RenewalResult> {
        val bounds = structure.boundingBox
        val chunkX = Math.floorDiv(bounds.centerX.toInt(), 16)
        val chunkZ = Math.floorDiv(bounds.centerZ.toInt(), 16)
        val request = RenewalRequest(StructureRenewalTarget(world.uid, structure.structure.key, chunkX, chunkZ), cause, requestedBy)
        // Queues under every chunk the bounding box spans, the same grid as previewStructure.
        val regions = buildList {
            for (x in Math.floorDiv(bounds.minX.toInt(), 16)..Math.floorDiv(bounds.maxX.toInt(), 16)) {
                for (z in Math.floorDiv(bounds.minZ.toInt(), 16)..Math.floorDiv(bounds.maxZ.toInt(), 16)) add(RenewalRegionKey(world.uid, x, z))
            }
        }
        val result = executionQueue.submit(regions) {
            prepareStructure(world, structure, request).thenCompose { prepared ->
                if (prepared.cancelled) {
                    completedCancelled(request)
                } else {
                    // The generator receives the overall bounds and each piece's box.
                    adapter.generateStructure(world, structure.structure.key, bounds, structure.pieces.map { it.boundingBox }, chunkX, chunkZ).thenCompose { generated ->
                        val futures = generated.chunks.values.map { applyChunk(world, it, prepared.masks, generated.pieces) }
                        CompletableFuture.allOf(*futures.toTypedArray()).thenApply {
                            val total = futures.map { it.join() }
                            // Adds up blocks, removed entities and restored entities across all
                            // chunks.
                            success(request, total.sumOf { it.first }, total.sumOf { it.second.first }, total.sumOf { it.second.second })
                        }
                    }
                }
            }
        }
        return publishResult(result, request)
    }

    /**
     * Uses the chunk's own structure pieces as built-in masks, so renewing a chunk leaves its
     * existing structures untouched.
     */
    private fun prepareChunk(world: World, chunkX: Int, chunkZ: Int, request: RenewalRequest) =
        scheduler.region(world, chunkX, chunkZ) {
            val chunk = world.getChunkAt(chunkX, chunkZ)
            prepare(request, chunk.structures.flatMap { it.pieces }.map { it.boundingBox.asMask() })
        }

    private fun prepareStructure(world: World, structure: GeneratedStructure, request: RenewalRequest): CompletableFuture<PreparedRenewal> {
        val bounds = structure.boundingBox
        val x = Math.floorDiv(bounds.centerX.toInt(), 16)
        val z = Math.floorDiv(bounds.centerZ.toInt(), 16)
        // A structure renewal has no built-in masks. Preparation runs on the centre chunk's
        // region.
        return scheduler.region(world, x, z) { prepare(request, emptyList()) }
    }

    /**
     * Listeners may cancel the event or edit its mask list. The last flag is true when called off
     * the primary thread.
     */
    private fun prepare(request: RenewalRequest, builtInMasks: Collection<ProtectionMask>): PreparedRenewal {
        val masks = builtInMasks.toMutableList()
        masks += providerMasks(request)
        val event = TerraRenewPreRenewEvent(request, masks, Bukkit.isPrimaryThread().not())
        Bukkit.getPluginManager().callEvent(event)
        // Copies the listener-edited masks, so later edits to the event do not reach the renewal.
        return PreparedRenewal(event.isCancelled, event.protectionMasks.toList())
    }

    private fun providerMasks(request: RenewalRequest): List<ProtectionMask> = protectionProviders.toSortedMap().values.flatMap { it.protectionMasks(request) }

    /**
     * Builds the text "players|sorted mask fingerprints|name=provider state,...". Two players,
     * masks b and a, and provider x give "2|a;b|x=<state>". Sorting the mask part keeps the result
     * independent of mask order.
     */
    private fun fingerprint(players: Int, masks: Collection<ProtectionMask>, request: RenewalRequest): String {
        val providerState = protectionProviders.toSortedMap().map { (name, provider) -> "$name=${provider.stateFingerprint(request)}" }
        val maskState = masks.map { it.fingerprint() }.sorted()
        return "$players|${maskState.joinToString(";")}|${providerState.joinToString("|")}"
    }

    /**
     * Compiles the masks for this chunk and the world's height range on the chunk's region thread,
     * then applies the generated data.
     */
    private fun applyChunk(
        world: World,
        source: GeneratedChunkData,
        protectionMasks: Collection<ProtectionMask>,
        includeOnly: Collection<BoundingBox>?,
    ): CompletableFuture<Pair<Long, Pair<Int, Int>>> {
        val minY = world.minHeight
        val maxY = world.maxHeight
        return scheduler.region(world, source.chunkX, source.chunkZ) { CompiledProtectionMask.compile(protectionMasks, source.chunkX, source.chunkZ, minY, maxY) }
            .thenCompose { compiled -> applyCompiledChunk(world, source, compiled, includeOnly, minY, maxY) }
    }

    private fun applyCompiledChunk(
        world: World,
        source: GeneratedChunkData,
        protectionMask: CompiledProtectionMask,
        includeOnly: Collection<BoundingBox>?,
        minY: Int,
        maxY: Int,
    ): CompletableFuture<Pair<Long, Pair<Int, Int>>> {
        // Counts the block positions in one chunk column. minY -64 and maxY 320 give 384 × 256 =
        // 98304.
        val total = (maxY - minY) * 256
        val changed = AtomicLong()
        // Completed by the submitBatch chain with the number of changed blocks, or failed by its
        // first error.
        val blocksDone = CompletableFuture<Long>()
        submitBatch(world, source, total, minY, protectionMask, includeOnly, changed, blocksDone, offset = 0)
        // Block entities and entities are handled only after every block batch has finished.
        return blocksDone.thenCompose {
            scheduler.region(world, source.chunkX, source.chunkZ) {
                for (blockState in source.blockEntities) {
                    val point = BlockPoint(blockState.x, blockState.y, blockState.z)
                    // Restores only block entities that fall within includeOnly, when given, and
                    // outside the protection mask.
                    if ((includeOnly == null || includeOnly.any { it.contains(blockState.x.toDouble(), blockState.y.toDouble(), blockState.z.toDouble()) }) && !protectionMask.contains(point)) {
                        try {
                            adapter.restoreBlockEntity(world, blockState)
                        } catch (throwable: Throwable) {
                            // Unwraps a reflective wrapper for the message and keeps the original
                            // as the cause. The exception fails the region future, and
                            // publishResult turns that into FAILED.
                            val detail = (throwable as? InvocationTargetException)?.targetException ?: throwable
                            throw IllegalStateException("Could not restore block entity at ${blockState.x},${blockState.y},${blockState.z}: ${detail.javaClass.simpleName}: ${detail.message}", throwable)
                        }
                    }
                }
                val chunk = world.getChunkAt(source.chunkX, source.chunkZ)
                var removed = 0
                // Removes each existing entity unless it is protected or the current preservation
                // policy keeps it. The removed count covers only entities actually removed.
                for (entity in chunk.entities) {
                    val point = entity.location.toBlockPoint()
                    if ((includeOnly == null || includeOnly.any { it.contains(entity.location.toVector()) }) && !protectionMask.contains(point) && !entityPreservationPolicy().shouldPreserve(entity)) {
                        entity.remove()
                        removed++
                    }
                }
                var restored = 0
                for (entityState in source.entities) {
                    // Floors the entity's coordinates for the mask check, so x = -0.3 maps to
                    // block -1, not 0.
                    val point = BlockPoint(floor(entityState.x).toInt(), floor(entityState.y).toInt(), floor(entityState.z).toInt())
                    if ((includeOnly == null || includeOnly.any { it.contains(entityState.x, entityState.y, entityState.z) }) && !protectionMask.contains(point)) {
                        try {
                            // The restored count rises only when the adapter reports success.
                            if (adapter.restoreEntity(world, entityState)) restored++
                        } catch (throwable: Throwable) {
                            val detail = (throwable as? InvocationTargetException)?.targetException ?: throwable
                            throw IllegalStateException("Could not restore generated entity at ${entityState.x},${entityState.y},${entityState.z}: ${detail.javaClass.simpleName}: ${detail.message}", throwable)
                        }
                    }
                }
                // The result shape is changed blocks, then a pair of removed and restored.
                it to (removed to restored)
            }
        }
    }

    private fun completedCancelled(request: RenewalRequest): CompletableFuture<RenewalResult> = CompletableFuture.completedFuture(
        RenewalResult(request, 0, 0, 0, Instant.now(), RenewalResult.Status.CANCELLED),
    )

    private fun success(request: RenewalRequest, blocks: Long, removed: Int, restored: Int): RenewalResult = RenewalResult(
        request,
        blocks,
        removed,
        restored,
        Instant.now(),
        RenewalResult.Status.SUCCESS,
    )

    /**
     * Never completes exceptionally on a renewal error. A missing result becomes FAILED, with the
     * root cause's class, message and first stack frame. The post event then fires for every
     * status, including CANCELLED.
     */
    private fun publishResult(
        result: CompletableFuture<RenewalResult>,
        request: RenewalRequest,
    ): CompletableFuture<RenewalResult> = result
        .handle { renewal, error ->
            renewal ?: RenewalResult(
                request = request,
                changedBlocks = 0,
                removedEntities = 0,
                restoredEntities = 0,
                completedAt = Instant.now(),
                status = RenewalResult.Status.FAILED,
                message = error?.rootCause()?.let { "${it.javaClass.simpleName}: ${it.message} at ${it.stackTrace.firstOrNull()}" } ?: "Unknown renewal failure",
            )
        }
        .thenApply { renewal ->
            Bukkit.getPluginManager().callEvent(TerraRenewPostRenewEvent(renewal, Bukkit.isPrimaryThread().not()))
            renewal
        }

    /**
     * Floors each corner of the double-precision box to a block coordinate.
     */
    private fun BoundingBox.asMask() = CuboidMask(
        BlockPoint(floor(minX).toInt(), floor(minY).toInt(), floor(minZ).toInt()),
        BlockPoint(floor(maxX).toInt(), floor(maxY).toInt(), floor(maxZ).toInt()),
    )

    private fun Location.toBlockPoint() = BlockPoint(blockX, blockY, blockZ)

    /**
     * Unwraps CompletionException, ExecutionException and InvocationTargetException layers. The
     * identity set stops a cause cycle, and a null cause ends the walk.
     */
    private fun Throwable.rootCause(): Throwable {
        var current = this
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        while (seen.add(current) && (current is CompletionException || current is ExecutionException || current is InvocationTargetException)) {
            current = current.cause ?: break
        }
        return current
    }

    /**
     * Processes indexes [offset, end) in one region task. From the completion callback it
     * schedules the next batch starting at end, so each task handles at most blocksPerTask
     * positions. The first error fails completed and stops the chain.
     */
    private fun submitBatch(
        world: World,
        source: GeneratedChunkData,
        total: Int,
        minY: Int,
        protectionMask: CompiledProtectionMask,
        includeOnly: Collection<BoundingBox>?,
        changed: AtomicLong,
        completed: CompletableFuture<Long>,
        offset: Int,
    ) {
        val next = scheduler.region(world, source.chunkX, source.chunkZ) {
            // Reads blocksPerTask on each batch, so a new setting takes effect on the next batch.
            val end = minOf(offset + blocksPerTask(), total)
            // Each Y layer holds 256 blocks, laid out Z-major within the layer.
            for (index in offset until end) {
                // Index 300 gives yOffset 1 and column 44, which gives localZ 2 and localX 12.
                val yOffset = index / 256
                val column = index % 256
                val localZ = column / 16
                val localX = column % 16
                val y = minY + yOffset
                val worldX = source.chunkX * 16 + localX
                val worldZ = source.chunkZ * 16 + localZ
                val point = BlockPoint(worldX, y, worldZ)
                // The mask check runs before the world is touched, so protected positions cost no
                // block lookup.
                if (protectionMask.contains(point)) continue
                if (includeOnly != null && includeOnly.none { it.contains(worldX.toDouble(), y.toDouble(), worldZ.toDouble()) }) continue
                val block = world.getBlockAt(worldX, y, worldZ)
                val data = source.blocks.blockData(localX, y, localZ)
                // Writes only blocks that differ, with physics off. Only those writes are counted.
                if (!block.blockData.matches(data)) {
                    block.setBlockData(data, false)
                    changed.incrementAndGet()
                }
                // Biomes are rewritten only for a whole-chunk renewal, never when includeOnly
                // limits a structure renewal.
                if (includeOnly == null) {
                    world.setBiome(worldX, y, worldZ, source.blocks.biome(localX, y, localZ))
                }
            }
            end
        }
        next.whenComplete { end, error ->
            if (error != null) {
                completed.completeExceptionally(error)
            } else if (end >= total) {
                completed.complete(changed.get())
            } else {
                submitBatch(world, source, total, minY, protectionMask, includeOnly, changed, completed, end)
            }
        }
    }

    /**
     * Carries whether the pre-event was cancelled and the final mask list that the apply step
     * uses.
     */
    private data class PreparedRenewal(val cancelled: Boolean, val masks: Collection<ProtectionMask>)

    /**
     * Holds the player count, the fingerprint text and a human-readable label for the target.
     */
    data class RenewalPreview(val playerCount: Int, val stateFingerprint: String, val targetLabel: String)
}
