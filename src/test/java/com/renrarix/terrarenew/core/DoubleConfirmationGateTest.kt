/*
 * Checks that a command goes through only when the same sender submits it twice, with the same
 * state text, within 30 seconds. The first submission answers PENDING and the second answers
 * CONFIRMED. The submit helper defaults to sender me, state fp and instant t0, so each call varies
 * only what it names.
 */
package com.renrarix.terrarenew.core

import com.renrarix.terrarenew.core.ConfirmationState.CONFIRMED
import com.renrarix.terrarenew.core.ConfirmationState.PENDING
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DoubleConfirmationGateTest {
    private val gate = DoubleConfirmationGate(Duration.ofSeconds(30))
    private val me = UUID.randomUUID()
    private val you = UUID.randomUUID()
    private val t0 = Instant.parse("2024-01-01T00:00:00Z")

    private fun submit(command: String, state: String = "fp", at: Instant = t0, who: UUID = me) =
        gate.submit(who, command, state, at)

    @Test
    fun `the same command twice confirms once`() {
        assertEquals(PENDING, submit("Reset  Area"))
        assertEquals(PENDING, submit("reset area", who = you))
        // This matches the first call despite its different case and spacing, so commands are
        // compared in a normalised form. The call by you in between was kept apart from it.
        assertEquals(CONFIRMED, submit(" reset area ", at = t0.plusSeconds(10)))
        // Confirmation consumed the entry.
        assertEquals(PENDING, submit("reset area"))
    }

    @Test
    fun `another command or state starts over`() {
        submit("renew a")
        assertEquals(PENDING, submit("renew b"))
        // renew b replaced the pending renew a, so this starts afresh rather than confirming.
        assertEquals(PENDING, submit("renew a"))
        assertEquals(PENDING, submit("renew a", state = "changed"))
        assertEquals(CONFIRMED, submit("renew a", state = "changed"))
    }

    @Test
    fun `the window ends after its last instant`() {
        submit("renew")
        assertEquals(CONFIRMED, submit("renew", at = t0.plusSeconds(30)))
        // This re-arms at t0, since the confirmation consumed the earlier entry.
        submit("renew")
        assertEquals(PENDING, submit("renew", at = t0.plusSeconds(30).plusNanos(1)))
    }

    @Test
    fun `clear and clearAll drop pending entries`() {
        submit("renew")
        submit("renew", who = you)
        gate.clear(me)
        assertEquals(listOf(PENDING, CONFIRMED), listOf(submit("renew"), submit("renew", who = you)))
        gate.clearAll()
        assertEquals(PENDING, submit("renew"))
    }
}
