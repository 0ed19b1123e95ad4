package com.renrarix.terrarenew.api

import java.time.Instant
import java.util.UUID

/**
 * Represents an intent to renew a chunk or structure.
 *
 * @property target what should be rebuilt
 * @property cause why the request was issued
 * @property requestedBy UUID of the requester, if any
 * @property requestedAt when the request was created
 */
data class RenewalRequest(
    val target: RenewalTarget,
    val cause: RenewalCause,
    val requestedBy: UUID?,
    val requestedAt: Instant = Instant.now()
)
