/*
 * Implements the public API by handing each call straight to the renewal coordinator, passing the
 * world, coordinates, structure and requester through unchanged. Both renewal methods always tag
 * their requests with the API cause, which separates them from COMMAND and SCHEDULE renewals.
 */
package com.renrarix.terrarenew.api

import com.renrarix.terrarenew.renewal.RenewalCoordinator
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.bukkit.World
import org.bukkit.generator.structure.GeneratedStructure

internal class TerraRenewApiImpl(
    private val coordinator: RenewalCoordinator
) : TerraRenewApi {

    override fun registerProtectionProvider(pluginName: String, provider: TerraRenewProtectionProvider) {
        coordinator.registerProtectionProvider(pluginName, provider)
    }

    override fun unregisterProtectionProvider(pluginName: String) {
        coordinator.unregisterProtectionProvider(pluginName)
    }

    /**
     * Callers who omit requestedBy get null, because an override inherits the default declared on
     * the interface.
     */
    override fun renewChunk(
        world: World,
        chunkX: Int,
        chunkZ: Int,
        requestedBy: UUID?
    ): CompletableFuture<RenewalResult> = coordinator.renewChunk(world, chunkX, chunkZ, RenewalCause.API, requestedBy)

    override fun renewStructure(
        world: World,
        structure: GeneratedStructure,
        requestedBy: UUID?
    ): CompletableFuture<RenewalResult> = coordinator.renewStructure(world, structure, RenewalCause.API, requestedBy)
}
