/*
 * Checks masks compiled for a single chunk and height range. Cuboids are cut to the chunk's
 * columns and heights. Any other mask is asked about each point.
 */
package com.renrarix.terrarenew.renewal

import com.renrarix.terrarenew.api.BlockPoint as P
import com.renrarix.terrarenew.api.CuboidMask
import com.renrarix.terrarenew.api.ProtectionMask
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

// Chunk (1, -1) spans x 16..31 and z -16..-1; heights -64 until 320.
class CompiledProtectionMaskTest {
    private fun compile(vararg masks: ProtectionMask) = CompiledProtectionMask.compile(masks.toList(), 1, -1, -64, 320)

    @Test
    fun `a cuboid is clipped to the chunk`() {
        // Overhangs the chunk on both sides in x and y.
        val mask = compile(CuboidMask(P(10, -100, -20), P(40, 400, -10)))
        // These are corners of the clipped box: x 10..40 becomes 16..31, y -100..400 becomes
        // -64..319, and z -20..-10 becomes -16..-10.
        assertTrue(mask.contains(P(16, -64, -16)) && mask.contains(P(31, 319, -10)))
        // Other chunks, the block an unclipped x = 32 would spill into, below minY and at maxY.
        val outside = listOf(P(15, 5, -12), P(18, 5, -17), P(16, 5, -9), P(18, -65, -12), P(18, 320, -12))
        assertEquals(emptyList<P>(), outside.filter(mask::contains))
    }

    @Test
    fun `other masks are probed block by block`() {
        val mask = compile(object : ProtectionMask {
            override fun contains(point: P) = point.x == 20 && point.z == -5 && point.y in 60..70
        })
        // Only the column at x 20, z -5, y 60..70 is protected, so y 71 and the neighbour at x 21
        // are not.
        val points = listOf(P(20, 60, -5), P(20, 70, -5), P(20, 71, -5), P(21, 65, -5))
        assertEquals(listOf(true, true, false, false), points.map(mask::contains))
    }

    @Test
    fun `a cuboid beside the chunk protects nothing`() {
        // The first cuboid lies wholly in chunk (0, 0) and the second wholly at or above y 320, so
        // clipping leaves both empty.
        val mask = compile(CuboidMask(P(0, -64, 0), P(15, 319, 15)), CuboidMask(P(16, 320, -16), P(31, 400, -1)))
        // This is every block of the chunk: 16 by 16 columns over 384 heights.
        val column = (-64 until 320).flatMap { y -> (16..31).flatMap { x -> (-16..-1).map { z -> P(x, y, z) } } }
        assertEquals(emptyList<P>(), column.filter(mask::contains))
    }
}
