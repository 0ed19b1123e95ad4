// Part of the stand-in for the Paper server API: an entity standing in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final CreatureSpawnEvent.SpawnReason spawnReason;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private volatile Location location;
    private volatile Component customName;
    private volatile boolean removed;

    public Entity(EntityType type, Location location, CreatureSpawnEvent.SpawnReason spawnReason) {
        this.type = type;
        this.location = location.clone();
        this.spawnReason = spawnReason;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() {
        return spawnReason;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Only removal is checked here, while Bukkit's isValid also turns false once the entity dies
     * or its chunk unloads.
     */
    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    public boolean teleport(Location destination) {
        if (removed) return false;
        World from = getWorld();
        location = destination.clone();
        if (from != destination.getWorld()) {
            from.removeEntity(this);
            destination.getWorld().addEntity(this);
        } else {
            destination.getChunk();
        }
        return true;
    }

    /** Captures the entity as it is now; null for an entity that cannot be copied. */
    public EntitySnapshot createSnapshot() {
        return new EntitySnapshot(copyAt(location));
    }

    /** A like entity, not yet in any world: type, spawn reason and name are kept. */
    protected Entity copyAt(Location at) {
        Entity copy = new Entity(type, at, spawnReason);
        copy.customName = customName;
        return copy;
    }
}
