/*
 * Storage contract for renewal records: save by id, look up by id, due time or chunk, delete, and
 * refresh the times of records that match a target.
 */
package com.renrarix.terrarenew.storage

import com.renrarix.terrarenew.api.RenewalTarget
import java.time.Instant
import java.util.UUID

interface RenewalRepository : AutoCloseable {
    fun initialize()
    fun save(renewal: StoredRenewal)
    fun find(id: String): StoredRenewal?
    fun findDue(now: Instant): List<StoredRenewal>
    fun list(): List<StoredRenewal>
    fun findIntersecting(worldId: UUID, chunkX: Int, chunkZ: Int): List<StoredRenewal>
    fun delete(id: String): Boolean
    fun touchTarget(target: RenewalTarget, lastUnloadedAt: Instant, dueAt: Instant)
}
