package com.renrarix.terrarenew.renewal

import java.util.concurrent.CompletableFuture

// Serializes actions per region: an action waits until every earlier action touching any of its regions has finished.
class RenewalExecutionQueue {
    private val tails = linkedMapOf<RenewalRegionKey, CompletableFuture<Void>>()

    fun <T> submit(
        regions: Collection<RenewalRegionKey>,
        action: () -> CompletableFuture<T>,
    ): CompletableFuture<T> {
        // distinct() keeps a region from being counted twice.
        val keys = regions.distinct().sortedWith(
            compareBy(RenewalRegionKey::worldId, RenewalRegionKey::chunkX, RenewalRegionKey::chunkZ)
        )
        val release = CompletableFuture<Void>()
        val blockers = synchronized(tails) {
            val blockers = keys.mapNotNull(tails::get)
                .distinct()
                .toTypedArray()
            // Registered before this action runs, so later submits on any shared region wait for
            // it.
            keys.forEach { tails[it] = release }
            blockers
        }
        // Failures of earlier actions are ignored; they only delay this one.
        val current = CompletableFuture
            .allOf(*blockers)
            .handle { _, _ -> null }
            .thenCompose {
                // A synchronous throw becomes a failed future, so release still completes.
                try {
                    action()
                } catch (error: Throwable) {
                    CompletableFuture.failedFuture(error)
                }
            }
        // Runs on success or failure, so later actions are never stuck; remove(key, release)
        // leaves a newer action's tail in place.
        current.whenComplete { _, _ ->
            release.complete(null)
            synchronized(tails) {
                keys.forEach { tails.remove(it, release) }
            }
        }
        return current
    }
}
