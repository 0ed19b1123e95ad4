// Part of the stand-in for the Paper server API: the one tameable animal of the stand-in.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class Wolf extends Entity implements Tameable {
    private volatile boolean tamed;

    public Wolf(Location location, CreatureSpawnEvent.SpawnReason spawnReason) {
        super(EntityType.WOLF, location, spawnReason);
    }

    @Override
    public boolean isTamed() {
        return tamed;
    }

    @Override
    public void setTamed(boolean value) {
        tamed = value;
    }

    @Override
    protected Entity copyAt(Location at) {
        Wolf copy = new Wolf(at, getEntitySpawnReason());
        copy.customName(customName());
        copy.tamed = tamed;
        return copy;
    }
}
