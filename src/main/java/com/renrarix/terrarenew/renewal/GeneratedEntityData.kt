/*
 * Holds an untyped entity payload with its position and facing angles.
 */
package com.renrarix.terrarenew.renewal

data class GeneratedEntityData(
    val payload: Any,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float
)
