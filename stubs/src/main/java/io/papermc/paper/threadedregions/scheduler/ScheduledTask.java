// Part of the stand-in for the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    void cancel();

    boolean isCancelled();
}
