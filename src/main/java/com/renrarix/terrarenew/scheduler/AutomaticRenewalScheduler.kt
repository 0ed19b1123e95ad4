/*
 * Drives automatic renewals: a repeating async check pulls due entries from the repository, claims
 * each id in a shared in-flight set, looks up the world on the global thread, checks every chunk
 * in the entry's bounds on its region thread, previews for players and only then asks the
 * coordinator to renew. A claim is released either directly, when the world is missing or a chunk
 * is loaded, or by finish, which first saves a new dueAt. One repeating task is held at a time,
 * and start, restart and stop each cancel it.
 */
package com.renrarix.terrarenew.scheduler

import com.renrarix.terrarenew.api.RenewalCause
import com.renrarix.terrarenew.api.RenewalKind
import com.renrarix.terrarenew.api.RenewalResult
import com.renrarix.terrarenew.config.MissedRunPolicy
import com.renrarix.terrarenew.config.TerraRenewSettings
import com.renrarix.terrarenew.renewal.RenewalCoordinator
import com.renrarix.terrarenew.storage.RenewalRepository
import com.renrarix.terrarenew.storage.StoredRenewal
import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import org.bukkit.Bukkit
import org.bukkit.World
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

class AutomaticRenewalScheduler(
    private val scheduler: SchedulerFacade,
    private val repository: RenewalRepository,
    private val coordinator: RenewalCoordinator,
    private val settings: () -> TerraRenewSettings,
    private val logger: Logger,
) {
    /**
     * Ids of renewals in flight, touched by the repeating check and by completion callbacks on
     * other threads. Its size is also subtracted from the per-check limit, so unfinished work
     * reduces how many new entries start.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()
    /**
     * Volatile because in SKIP mode the task is assigned from an async callback while stop or
     * restart may read it from another thread.
     */
    @Volatile private var scheduledTask: ScheduledTask? = null

    fun start() {
        scheduledTask?.cancel()
        val current = settings()
        if (current.missedRunPolicy == MissedRunPolicy.SKIP) {
            // Push overdue renewals forward instead of running them right away
            scheduler.async {
                val now = Instant.now()
                repository.findDue(now).forEach { renewal ->
                    repository.save(renewal.copy(lastUnloadedAt = now, dueAt = now.plus(current.inactivityPeriod)))
                }
                // Checks are scheduled only after the overdue entries are rewritten, so the first
                // check cannot pick up entries that were meant to be skipped.
                scheduleChecks()
            }
        } else {
            scheduleChecks()
        }
    }

    private fun scheduleChecks(): ScheduledTask {
        // Settings are read on each call, so restart applies a changed delay or interval, but not
        // the SKIP rewrite that only start performs.
        val task = scheduler.asyncRepeating(settings().startupDelay, settings().checkInterval) { checkDueTargets() }
        scheduledTask = task
        return task
    }

    fun restart() {
        scheduledTask?.cancel()
        scheduleChecks()
    }

    fun stop() {
        scheduledTask?.cancel()
        scheduledTask = null
    }

    private fun checkDueTargets() {
        // With a maximum of 5 and 3 in flight, at most 2 entries are taken; with 7 in flight the
        // result is coerced to 0 and nothing is taken.
        val limit = (settings().maxAutomaticRenewalsPerCheck - running.size).coerceAtLeast(0)
        // Due entries already claimed still use up a slot from take; add returning false keeps
        // them from starting twice.
        repository.findDue(Instant.now()).take(limit).forEach { renewal ->
            if (running.add(renewal.id)) execute(renewal)
        }
    }

    private fun execute(renewal: StoredRenewal) {
        scheduler.global { Bukkit.getWorld(renewal.worldId) }
            .thenAccept { world ->
                if (world == null) {
                    // Dropped without saving, so dueAt stays due and the next check retries
                    // it.
                    running.remove(renewal.id)
                    return@thenAccept
                }
                // Failures inside executeUnloaded reach finish through its own whenComplete; this
                // exceptionally handles only a failed chunk check.
                allChunksUnloaded(world, renewal).thenAccept { allUnloaded ->
                    if (!allUnloaded) {
                        // A loaded chunk means the area is in use, so the claim is dropped without
                        // saving and the entry stays due for the next check.
                        running.remove(renewal.id)
                        return@thenAccept
                    }
                    executeUnloaded(world, renewal)
                }.exceptionally { throwable ->
                    scheduler.async { finish(renewal, null, throwable) }
                    null
                }
            }.exceptionally { throwable ->
                scheduler.async { finish(renewal, null, throwable) }
                null
            }
    }

    private fun executeUnloaded(world: World, renewal: StoredRenewal) {
        when (renewal.kind) {
            // A preview with players present resolves to null, which finish treats as a retry
            // after playerRetryDelay rather than an error.
            RenewalKind.CHUNK -> coordinator.previewChunk(world, renewal.chunkX, renewal.chunkZ, null)
                .thenCompose { preview ->
                    if (preview.playerCount > 0) CompletableFuture.completedFuture(null)
                    else coordinator.renewChunk(world, renewal.chunkX, renewal.chunkZ, RenewalCause.SCHEDULE, null)
                }
                .whenComplete { result, throwable -> scheduler.async { finish(renewal, result, throwable) } }
            RenewalKind.STRUCTURE -> world.getChunkAtAsync(renewal.chunkX, renewal.chunkZ, true, true)
                .thenCompose { chunk ->
                    // Find the marked structure whose center lies in the stored chunk
                    scheduler.region(world, renewal.chunkX, renewal.chunkZ) {
                        chunk.structures.firstOrNull { structure ->
                            val box = structure.boundingBox
                            // For example, a box center X of 35.5 becomes 35 and floorDiv gives
                            // chunk 2; a center of -1.5 becomes -1 and floorDiv gives chunk -1,
                            // not 0.
                            structure.structure.key.toString() == renewal.structureKey &&
                                Math.floorDiv(box.centerX.toInt(), 16) == renewal.chunkX &&
                                Math.floorDiv(box.centerZ.toInt(), 16) == renewal.chunkZ
                        }
                    }
                }
                .thenCompose { found ->
                    val structure = found ?: error("Marked structure ${renewal.structureKey} no longer exists")
                    coordinator.previewStructure(world, structure, null)
                        .thenCompose { preview ->
                            if (preview.playerCount > 0) CompletableFuture.completedFuture(null)
                            else coordinator.renewStructure(world, structure, RenewalCause.SCHEDULE, null)
                        }
                }
                .whenComplete { result, throwable -> scheduler.async { finish(renewal, result, throwable) } }
        }
    }

    private fun allChunksUnloaded(world: World, renewal: StoredRenewal): CompletableFuture<Boolean> {
        val checks = buildList {
            for (x in renewal.minChunkX..renewal.maxChunkX) {
                for (z in renewal.minChunkZ..renewal.maxChunkZ) {
                    // Bounds 0..1 by 0..2 produce six futures, each run on the region thread
                    // owning that chunk.
                    add(scheduler.region(world, x, z) { !world.isChunkLoaded(x, z) })
                }
            }
        }
        return CompletableFuture.allOf(*checks.toTypedArray())
            .thenApply { checks.all { it.join() } }
    }

    private fun finish(renewal: StoredRenewal, result: RenewalResult?, throwable: Throwable?) {
        val now = Instant.now()
        if (throwable != null) {
            // Futures wrap errors in a completion exception, so the cause's message is preferred
            // when present.
            logger.warning("Automatic renewal '${renewal.id}' failed: ${throwable.cause?.message ?: throwable.message}")
            repository.save(renewal.copy(dueAt = now.plus(settings().playerRetryDelay)))
        } else if (result == null) {
            repository.save(renewal.copy(dueAt = now.plus(settings().playerRetryDelay)))
        } else if (result.status == RenewalResult.Status.SUCCESS) {
            // Only a successful renewal resets lastUnloadedAt and waits a full inactivityPeriod;
            // every other outcome retries after playerRetryDelay.
            repository.save(renewal.copy(lastUnloadedAt = now, dueAt = now.plus(settings().inactivityPeriod)))
        } else {
            logger.warning("Automatic renewal '${renewal.id}' returned ${result.status}: ${result.message ?: "no details"}")
            repository.save(renewal.copy(dueAt = now.plus(settings().playerRetryDelay)))
        }
        // The id is freed only after the new dueAt is saved, so a concurrent check cannot
        // rerun a stale due entry.
        running.remove(renewal.id)
    }
}
