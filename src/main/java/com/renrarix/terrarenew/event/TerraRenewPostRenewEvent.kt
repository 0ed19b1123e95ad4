/*
 * Bukkit event that carries a finished renewal's result. It may be fired asynchronously, and one
 * static handler list serves all instances.
 */
package com.renrarix.terrarenew.event

import com.renrarix.terrarenew.api.RenewalResult
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class TerraRenewPostRenewEvent(
    val result: RenewalResult,
    asynchronous: Boolean,
) : Event(asynchronous) {
    override fun getHandlers(): HandlerList = handlerList

    companion object {
        @JvmStatic
        val handlerList = HandlerList()
    }
}
