/*
 * Tests automatic renewal. The scheduler renews due marks whose chunks are unloaded. Unloading a
 * chunk restarts inactivity periods. Overdue marks are handled at startup by the missed-run
 * policy. Blocked renewals are retried. Durations are shortened to seconds through config
 * overrides, and results are polled.
 */
package com.renrarix.terrarenew

import com.renrarix.terrarenew.api.ChunkRenewalTarget
import com.renrarix.terrarenew.api.RenewalCause
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Automatic renewal and inactivity timers, with the durations shortened to seconds. */
class SchedulerJobsTest {
    /**
     * An hour-long player retry delay can be told apart from the 2s inactivity period when a retry
     * is scheduled.
     */
    private val short = mapOf(
        "inactivity-period" to "2s",
        "scheduler.check-interval" to "1s",
        "scheduler.startup-delay" to "1s",
        "scheduler.player-retry-delay" to "1h",
    )

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 100 ms for up to 20 seconds. The final assertion turns a timeout into a
        // failure.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(condition(), "timed out")
    }

    private fun assertNear(expected: Instant, actual: Instant) =
        assertTrue(Duration.between(expected, actual).abs() < Duration.ofSeconds(2), "$actual is not near $expected")

    @Test
    fun `due marks whose chunks are unloaded are renewed on schedule, after reload restarts the checks`() {
        // Checks start an hour apart, so nothing runs until reload applies the one-second
        // interval.
        TestServer(short + ("scheduler.check-interval" to "1h")).use { t ->
            val listener = RenewListener().also { t.server.pluginManager.registerEvents(it, t.plugin) }
            val generated = listOf(t.block(1, 64, 1), t.block(29, 64, -47))
            t.teleport(29.5, 64.0, -46.5)
            t.player("terrarenew structure mark tower")
            t.setBlock(29, 64, -47, "minecraft:stone")
            t.teleport(0.5, 65.0, 0.5)
            t.player("terrarenew chunk mark home")
            t.setBlock(1, 64, 1, "minecraft:diamond_block")
            t.writeConfig(short)
            t.player("terrarenew reload")
            // The pyramid was left behind; the player's own chunk stays loaded, so home waits.
            fun renewedChunk() = listener.results.any { it.request.target is ChunkRenewalTarget }
            waitFor { listener.results.isNotEmpty() }
            // This wait is longer than a check and an inactivity period, so home would already
            // have been renewed if its loaded chunk did not hold it back.
            Thread.sleep(2500)
            assertFalse(renewedChunk())
            // Moving 500 blocks away lets chunk (0, 0) unload.
            t.teleport(500.5, 70.0, 500.5)
            waitFor { renewedChunk() }
            assertEquals(setOf(RenewalCause.SCHEDULE), listener.results.map { it.request.cause }.toSet())
            assertEquals(generated, listOf(t.block(1, 64, 1), t.block(29, 64, -47)))
            // After renewing, the mark is due one 2s inactivity period after completion.
            assertNear(listener.results.last { it.request.target is ChunkRenewalTarget }.completedAt.plusSeconds(2), t.due("home"))
        }
    }

    @Test
    fun `an unloading chunk restarts the inactivity period of its marks`() {
        TestServer(short + ("inactivity-period" to "1h")).use { t ->
            t.player("terrarenew chunk mark home 2m")
            t.teleport(500.5, 70.0, 500.5)
            // The unload resets the due time to now plus the one-hour period, replacing the two
            // minutes given.
            assertNear(Instant.now().plus(Duration.ofHours(1)), t.due("home"))
        }
    }

    @Test
    fun `with the SKIP policy, marks overdue at start are pushed one inactivity period forward`() {
        val first = TestServer()
        // A one-second duration makes the mark overdue by the time the second server starts.
        first.player("terrarenew chunk mark home 1s")
        first.stop()
        Thread.sleep(1100)
        TestServer(short + mapOf("scheduler.missed-run-policy" to "SKIP", "inactivity-period" to "1h"), folder = first.folder).use { t ->
            t.server.awaitIdle(5_000)
            assertNear(Instant.now().plus(Duration.ofHours(1)), t.due("home"))
        }
    }

    @Test
    fun `a blocked renewal is retried after the player retry delay, with a warning`() {
        TestServer(short).use { t ->
            t.server.pluginManager.registerEvents(RenewListener { it.isCancelled = true }, t.plugin)
            t.player("terrarenew chunk mark home")
            t.teleport(500.5, 70.0, 500.5)
            waitFor { "Automatic renewal 'home' returned CANCELLED: no details" in t.log }
            // The retry is scheduled after the one-hour player retry delay, not the inactivity
            // period.
            assertNear(Instant.now().plus(Duration.ofHours(1)), t.due("home"))
        }
    }
}
