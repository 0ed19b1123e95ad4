package com.renrarix.terrarenew.api

import java.util.UUID

/**
 * Points to a generated chunk in a particular world.
 *
 * @property worldId world raw UUID
 * @property chunkX chunk X coordinate
 * @property chunkZ chunk Z coordinate
 */
data class ChunkRenewalTarget(
    override val worldId: UUID,
    val chunkX: Int,
    val chunkZ: Int
) : RenewalTarget {
    /**
     * Fixed for this type, so callers can branch on kind without type checks.
     */
    override val kind: RenewalKind = RenewalKind.CHUNK
}
