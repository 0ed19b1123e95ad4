// Part of the stand-in for the Paper server API: runs tasks on the server thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Runnable run) {
        server.runOnMain(run, 0);
    }
}
