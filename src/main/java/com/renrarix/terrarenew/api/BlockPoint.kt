package com.renrarix.terrarenew.api

/**
 * A block position in world coordinates.
 */
data class BlockPoint(val x: Int, val y: Int, val z: Int)
