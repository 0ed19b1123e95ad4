/*
 * Runs code through Paper's schedulers on the global region, a chunk's region, an entity's own
 * scheduler or the async pool. The result-returning methods create a CompletableFuture and hand
 * the scheduler a task that calls complete. They then return the future at once, and the caller
 * chains on it while the task runs later on the chosen thread. The async methods return nothing or
 * the ScheduledTask, so failures inside them are not passed back through this class.
 */
package com.renrarix.terrarenew.scheduler

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

class SchedulerFacade(private val plugin: Plugin) {

    fun <T> global(action: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        plugin.server.globalRegionScheduler.execute(plugin) {
            complete(future, action)
        }
        return future
    }

    fun <T> region(world: World, chunkX: Int, chunkZ: Int, action: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        plugin.server.regionScheduler.execute(plugin, world, chunkX, chunkZ) {
            complete(future, action)
        }
        return future
    }

    fun async(action: () -> Unit) {
        plugin.server.asyncScheduler.runNow(plugin) { action() }
    }

    fun <T> entity(entity: Entity, action: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        // Paper runs the first callback on the entity's scheduler after 1 tick, or the second one
        // if the entity is retired before then. execute returns false when the entity is already
        // retired, and then neither callback runs, so the future is failed right here.
        val scheduled = entity.scheduler.execute(
            plugin,
            { complete(future, action) },
            { future.completeExceptionally(IllegalStateException("Entity was retired before the task ran")) },
            1L
        )
        if (!scheduled) {
            future.completeExceptionally(IllegalStateException("Entity is no longer available"))
        }
        return future
    }

    fun <T> sender(sender: CommandSender, action: () -> T): CompletableFuture<T> {
        // Entity senders such as players run on their own scheduler; any other sender, like the
        // console, goes to the global region.
        return if (sender is Entity) entity(sender, action) else global(action)
    }

    fun asyncDelayed(delay: Duration, action: () -> Unit) {
        plugin.server.asyncScheduler.runDelayed(
            plugin,
            { action() },
            delay.toMillis(),
            TimeUnit.MILLISECONDS
        )
    }

    fun asyncRepeating(initialDelay: Duration, interval: Duration, action: () -> Unit): ScheduledTask =
        plugin.server.asyncScheduler.runAtFixedRate(
            plugin,
            { action() },
            initialDelay.toMillis(),
            interval.toMillis(),
            TimeUnit.MILLISECONDS
        )

    // Runs the action and passes its result or failure on to the future.
    private fun <T> complete(future: CompletableFuture<T>, action: () -> T) {
        try {
            future.complete(action())
        } catch (throwable: Throwable) {
            future.completeExceptionally(throwable)
        }
    }
}
