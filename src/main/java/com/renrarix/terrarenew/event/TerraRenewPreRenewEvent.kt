/*
 * Bukkit event fired with a renewal request and its protection masks, which listeners can cancel.
 * As with other Bukkit events, it has one static handler list.
 */
package com.renrarix.terrarenew.event

import com.renrarix.terrarenew.api.ProtectionMask
import com.renrarix.terrarenew.api.RenewalRequest
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class TerraRenewPreRenewEvent(
    val request: RenewalRequest,
    val protectionMasks: Collection<ProtectionMask>,
    asynchronous: Boolean,
) : Event(asynchronous), Cancellable {
    /**
     * Starts uncancelled, and any listener may set or reset it.
     */
    private var cancelled = false

    override fun isCancelled(): Boolean = cancelled

    override fun setCancelled(cancel: Boolean) {
        cancelled = cancel
    }

    override fun getHandlers(): HandlerList = handlerList

    companion object {
        @JvmStatic
        val handlerList = HandlerList()
    }
}
