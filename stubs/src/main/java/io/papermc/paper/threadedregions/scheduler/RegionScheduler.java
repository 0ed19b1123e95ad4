// Part of the stand-in for the Paper server API: the stand-in has one region, the server thread,
// which owns every chunk.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        server.runOnMain(run, 0);
    }
}
