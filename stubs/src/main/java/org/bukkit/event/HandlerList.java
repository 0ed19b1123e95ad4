// Part of the stand-in for the Paper server API: handlers are kept by the PluginManager, so the
// list an event type names only marks it as an event.
package org.bukkit.event;

public class HandlerList {
}
