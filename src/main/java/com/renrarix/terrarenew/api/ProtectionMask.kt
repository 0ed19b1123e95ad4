package com.renrarix.terrarenew.api

/**
 * Represents a protected region supplied by integrating plugins.
 */
interface ProtectionMask {
    /**
     * Returns `true` if this mask blocks the given point.
     */
    fun contains(point: BlockPoint): Boolean

    /**
     * Optional fingerprint of this mask; defaults to the implementing class name.
     */
    fun fingerprint(): String = this::class.java.name

}
