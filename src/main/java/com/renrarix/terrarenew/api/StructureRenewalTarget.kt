package com.renrarix.terrarenew.api

import java.util.UUID
import org.bukkit.NamespacedKey

/**
 * Represents a structure that should be regenerated from the supplied origin chunk.
 *
 * @property worldId world raw UUID
 * @property structureKey structure resource identifier
 * @property startChunkX chunk X coordinate of the structure start
 * @property startChunkZ chunk Z coordinate of the structure start
 */
data class StructureRenewalTarget(
    override val worldId: UUID,
    val structureKey: NamespacedKey,
    val startChunkX: Int,
    val startChunkZ: Int
) : RenewalTarget {
    /**
     * Constant for this type; the structure is identified by its key and start chunk, not by each
     * chunk it covers.
     */
    override val kind: RenewalKind = RenewalKind.STRUCTURE
}
