package com.renrarix.terrarenew.api

/**
 * Protects every block of the box between [min] and [max], both corners included.
 */
data class CuboidMask(val min: BlockPoint, val max: BlockPoint) : ProtectionMask {
    override fun contains(point: BlockPoint): Boolean =
        point.x in min.x..max.x && point.y in min.y..max.y && point.z in min.z..max.z

    // Names both corners, so a claim that moves changes the confirmation fingerprint.
    override fun fingerprint(): String = "cuboid:${min.x},${min.y},${min.z}:${max.x},${max.y},${max.z}"
}
