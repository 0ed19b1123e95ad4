/*
 * Names a world and a chunk position; value equality lets the execution queue serialize actions
 * per key.
 */
package com.renrarix.terrarenew.renewal

import java.util.UUID

data class RenewalRegionKey(
    val worldId: UUID,
    val chunkX: Int,
    val chunkZ: Int,
)
