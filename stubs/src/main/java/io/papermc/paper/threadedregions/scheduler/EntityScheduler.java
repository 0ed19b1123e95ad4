// Part of the stand-in for the Paper server API: runs tasks for one entity on the server thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private static final long MILLIS_PER_TICK = 50;
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /**
     * False, and nothing runs, for an entity already removed; retired runs instead of the task
     * when the entity is removed before the delay (in ticks) has passed.
     */
    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        if (!entity.isValid()) return false;
        Bukkit.getServer().runOnMain(() -> {
            if (entity.isValid()) run.run();
            else if (retired != null) retired.run();
        }, Math.max(1, delay) * MILLIS_PER_TICK);
        return true;
    }
}
