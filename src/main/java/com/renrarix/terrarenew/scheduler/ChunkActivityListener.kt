/*
 * When a chunk unloads outside a template world, every stored renewal whose area includes that
 * chunk gets its unload time set and its dueAt pushed a full inactivity period ahead, with the
 * repository work done on an async task.
 */
package com.renrarix.terrarenew.scheduler

import com.renrarix.terrarenew.renewal.TemplateWorldManager
import com.renrarix.terrarenew.storage.RenewalRepository
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.ChunkUnloadEvent
import java.time.Duration
import java.time.Instant

class ChunkActivityListener(
    private val repository: RenewalRepository,
    private val scheduler: SchedulerFacade,
    private val templates: TemplateWorldManager,
    private val inactivityPeriod: () -> Duration,
) : Listener {
    @EventHandler
    fun onChunkUnload(event: ChunkUnloadEvent) {
        if (templates.isTemplate(event.world)) return

        val chunk = event.chunk
        val world = event.world.uid
        // The time is taken on the event thread, so the saved values reflect the unload itself
        // rather than when the async task runs.
        val now = Instant.now()
        scheduler.async {
            repository.findIntersecting(world, chunk.x, chunk.z).forEach { renewal ->
                repository.save(renewal.copy(lastUnloadedAt = now, dueAt = now.plus(inactivityPeriod())))
            }
        }
    }
}
