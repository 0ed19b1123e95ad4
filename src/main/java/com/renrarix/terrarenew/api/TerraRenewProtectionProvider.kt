package com.renrarix.terrarenew.api

/**
 * Supplies protection masks for a renewal request.
 * Implementations must return deterministic masks for the same target state.
 */
fun interface TerraRenewProtectionProvider {
    /**
     * stateFingerprint sorts the mask fingerprints, so the order in which masks are returned never
     * changes the result.
     */
    fun protectionMasks(request: RenewalRequest): Collection<ProtectionMask>

    /** Stable fingerprint built from the sorted fingerprints of the returned masks. */
    fun stateFingerprint(request: RenewalRequest): String = protectionMasks(request)
        .map { it.fingerprint() }
        .sorted()
        .joinToString(";")
}
