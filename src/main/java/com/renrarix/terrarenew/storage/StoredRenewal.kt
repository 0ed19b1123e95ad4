/*
 * Holds one scheduled renewal for a chunk in a world, with its unload and due times.
 */
package com.renrarix.terrarenew.storage

import com.renrarix.terrarenew.api.RenewalKind
import java.time.Instant
import java.util.UUID

/**
 * Unless given, the bounds cover only the single chunk, for example chunkX 4 gives minChunkX and
 * maxChunkX 4.
 */
data class StoredRenewal(
    val id: String,
    val kind: RenewalKind,
    val worldId: UUID,
    val chunkX: Int,
    val chunkZ: Int,
    val structureKey: String?,
    val lastUnloadedAt: Instant,
    val dueAt: Instant,
    val minChunkX: Int = chunkX,
    val maxChunkX: Int = chunkX,
    val minChunkZ: Int = chunkZ,
    val maxChunkZ: Int = chunkZ,
)
