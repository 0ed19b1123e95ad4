package com.renrarix.terrarenew.api

/**
 * Distinguishes between the supported renewal targets.
 */
enum class RenewalKind {
    /** Rebuild a single chunk. */
    CHUNK,

    /** Rebuild an entire structure starting from the supplied origin chunk. */
    STRUCTURE
}
