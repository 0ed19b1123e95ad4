package com.renrarix.terrarenew.api

import java.time.Instant

/**
 * Outcome of a renewal job.
 *
 * @property request original request
 * @property changedBlocks number of blocks modified
 * @property removedEntities entities that were removed
 * @property restoredEntities entities that were restored
 * @property completedAt timestamp of completion
 * @property status terminal state of the job
 * @property message optional message
 */
data class RenewalResult(
    val request: RenewalRequest,
    val changedBlocks: Long,
    val removedEntities: Int,
    val restoredEntities: Int,
    val completedAt: Instant,
    val status: Status,
    val message: String? = null
) {
    /**
     * Only terminal states exist here, so a result describes a job that has ended, whether it
     * succeeded, was cancelled or failed.
     */
    enum class Status {
        SUCCESS,
        CANCELLED,
        FAILED
    }
}
