/*
 * Flattens a set of protection masks into one bit per block of a single chunk, so later checks are
 * a bit read rather than a mask query. compile clips each cuboid mask to the chunk bounds and
 * marks only the overlap, and tests every block of the column for any other mask. contains maps a
 * world point to the same index that compile filled.
 */
package com.renrarix.terrarenew.renewal

import com.renrarix.terrarenew.api.BlockPoint
import com.renrarix.terrarenew.api.CuboidMask
import com.renrarix.terrarenew.api.ProtectionMask
import java.util.BitSet
import kotlin.math.max
import kotlin.math.min

internal class CompiledProtectionMask private constructor(
    private val chunkX: Int,
    private val chunkZ: Int,
    private val minY: Int,
    private val protectedBlocks: BitSet
) {
    fun contains(point: BlockPoint): Boolean {
        val pointChunkX = Math.floorDiv(point.x, 16)
        val pointChunkZ = Math.floorDiv(point.z, 16)
        // Points in another chunk or below minY are unprotected; a y at or above the compiled maxY
        // gives an index past the set bits, which BitSet.get reports as false.
        if (pointChunkX != chunkX || pointChunkZ != chunkZ || point.y < minY) return false
        // floorMod keeps local offsets in 0..15 for negative coordinates, so x = -1 lies in chunk
        // -1 at local x 15.
        val index = (point.y - minY) * 256 + Math.floorMod(point.z, 16) * 16 + Math.floorMod(point.x, 16)
        return protectedBlocks.get(index)
    }

    companion object {
        fun compile(masks: Collection<ProtectionMask>, chunkX: Int, chunkZ: Int, minY: Int, maxY: Int): CompiledProtectionMask {
            // maxY is exclusive here, so the column holds (maxY - minY) layers of 256 bits each.
            val bits = BitSet((maxY - minY) * 256)
            for (mask in masks) {
                if (mask is CuboidMask) {
                    markCuboid(bits, mask, chunkX, chunkZ, minY, maxY)
                    continue
                }
                for (y in minY until maxY) {
                    for (z in 0 until 16) {
                        for (x in 0 until 16) {
                            if (mask.contains(BlockPoint(chunkX * 16 + x, y, chunkZ * 16 + z))) {
                                bits.set((y - minY) * 256 + z * 16 + x)
                            }
                        }
                    }
                }
            }
            return CompiledProtectionMask(chunkX, chunkZ, minY, bits)
        }

        private fun markCuboid(bits: BitSet, mask: CuboidMask, chunkX: Int, chunkZ: Int, minY: Int, maxY: Int) {
            val startX = max(mask.min.x, chunkX * 16)
            val endX = min(mask.max.x, chunkX * 16 + 15)
            val startZ = max(mask.min.z, chunkZ * 16)
            val endZ = min(mask.max.z, chunkZ * 16 + 15)
            val startY = max(mask.min.y, minY)
            // Clamps to maxY - 1 because the compiled range stops before maxY.
            val endY = min(mask.max.y, maxY - 1)
            // A cuboid that misses this chunk or the height range leaves an empty interval and
            // marks nothing.
            if (startX > endX || startZ > endZ || startY > endY) return
            for (y in startY..endY) {
                for (z in startZ..endZ) {
                    for (x in startX..endX) {
                        bits.set((y - minY) * 256 + (z - chunkZ * 16) * 16 + (x - chunkX * 16))
                    }
                }
            }
        }
    }
}
