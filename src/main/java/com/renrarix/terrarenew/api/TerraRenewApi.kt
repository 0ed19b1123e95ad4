package com.renrarix.terrarenew.api

import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.bukkit.World
import org.bukkit.generator.structure.GeneratedStructure

/**
 * Facade exposed to integrating plugins.
 *
 * Renewal methods return [CompletableFuture] results.
 */
interface TerraRenewApi {

    /**
     * Registers a [TerraRenewProtectionProvider] for the supplied plugin name.
     */
    fun registerProtectionProvider(pluginName: String, provider: TerraRenewProtectionProvider)

    /**
     * Removes a previously registered provider.
     */
    fun unregisterProtectionProvider(pluginName: String)

    /**
     * Rebuilds the supplied chunk coordinates in the target world.
     *
     * @param world world containing the chunk
     * @param chunkX chunk X coordinate (not block coordinate)
     * @param chunkZ chunk Z coordinate (not block coordinate)
     * @param requestedBy optional requester UUID
     * @return future that completes with the [RenewalResult]
     */
    fun renewChunk(world: World, chunkX: Int, chunkZ: Int, requestedBy: UUID? = null): CompletableFuture<RenewalResult>

    /**
     * Rebuilds the supplied structure.
     */
    fun renewStructure(world: World, structure: GeneratedStructure, requestedBy: UUID? = null): CompletableFuture<RenewalResult>

}
