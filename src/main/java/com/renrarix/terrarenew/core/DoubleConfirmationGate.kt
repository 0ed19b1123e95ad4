/*
 * Counts a command as confirmed only when the same actor repeats it before expiry and against the
 * same state fingerprint. Each actor has at most one pending entry. A match consumes the entry,
 * and anything else replaces it.
 */
package com.renrarix.terrarenew.core

import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DoubleConfirmationGate(private val window: Duration) {
    private data class Pending(val normalizedCommand: String, val stateFingerprint: String, val expiresAt: Instant)
    private val pending = ConcurrentHashMap<UUID, Pending>()

    @Suppress("ReturnCount")
    fun submit(
        actor: UUID,
        command: String,
        stateFingerprint: String,
        now: Instant = Instant.now(),
    ): ConfirmationState {
        /**
         * Case and spacing are ignored, so "  Renew   World " becomes "renew world".
         */
        val normalized = command.trim().replace(Regex("\\s+"), " ").lowercase()
        val current = pending[actor]
        if (current != null && current.expiresAt >= now &&
            current.normalizedCommand == normalized && current.stateFingerprint == stateFingerprint
        ) {
            // The two-argument remove drops the entry only if it is still this one.
            pending.remove(actor, current)
            return ConfirmationState.CONFIRMED
        }
        pending[actor] = Pending(normalized, stateFingerprint, now.plus(window))
        return ConfirmationState.PENDING
    }

    fun clear(actor: UUID) { pending.remove(actor) }
    fun clearAll() { pending.clear() }
}
