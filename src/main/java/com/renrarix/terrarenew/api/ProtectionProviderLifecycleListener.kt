/*
 * Unregisters a plugin's protection provider from the coordinator when the server disables that
 * plugin.
 */
package com.renrarix.terrarenew.api

import com.renrarix.terrarenew.renewal.RenewalCoordinator
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.PluginDisableEvent

internal class ProtectionProviderLifecycleListener(
    private val coordinator: RenewalCoordinator
) : Listener {

    @EventHandler
    fun onPluginDisable(event: PluginDisableEvent) {
        // The plugin name is the key here, just as in registerProtectionProvider.
        coordinator.unregisterProtectionProvider(event.plugin.name)
    }
}
