// Part of the stand-in for the Paper server API: an entity's data, able to make a like entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class EntitySnapshot {
    private final Entity captured;

    EntitySnapshot(Entity captured) {
        this.captured = captured;
    }

    /** Spawns a like entity at the location, in the location's world. */
    public Entity createEntity(Location location) {
        Entity entity = captured.copyAt(location);
        location.getWorld().addEntity(entity);
        return entity;
    }
}
