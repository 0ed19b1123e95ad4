/*
 * Checks that RenewalExecutionQueue calls an action, given as a lambda returning a future, only
 * after every earlier action sharing one of its region keys has finished, normally or
 * exceptionally. tracked sets started when the queue calls it, which shows whether the action ran
 * at once or waited.
 */
package com.renrarix.terrarenew.renewal

import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RenewalExecutionQueueTest {
    private val queue = RenewalExecutionQueue()
    private val world = UUID.randomUUID()
    private val a = RenewalRegionKey(world, 0, 0)
    private val b = RenewalRegionKey(world, 0, 1)
    private val c = RenewalRegionKey(world, 5, 5)

    private var started = false
    private fun tracked() = { started = true; CompletableFuture.completedFuture("second") }

    @Test
    fun `an action waits for an earlier one on a shared region`() {
        val first = CompletableFuture<String>()
        queue.submit(listOf(b, c)) { first }
        // The shared region b is not the first of the second action's regions.
        val second = queue.submit(listOf(a, b), tracked())
        assertFalse(started)
        // Completing the first future starts the waiting action within this call, so started is
        // already true on the next line.
        first.complete("first")
        assertTrue(started)
        assertEquals("second", second.join())
    }

    @Test
    fun `an action on other regions runs at once`() {
        queue.submit(listOf(b, c)) { CompletableFuture<String>() }
        // a shares no key with b or c, so it runs although the earlier future never completes.
        queue.submit(listOf(a), tracked())
        assertTrue(started)
    }

    @Test
    fun `a failed action does not block the next one`() {
        val first = CompletableFuture<String>()
        queue.submit(listOf(a)) { first }
        val second = queue.submit(listOf(a), tracked())
        first.completeExceptionally(IllegalStateException("boom"))
        assertEquals("second", second.join())
    }
}
