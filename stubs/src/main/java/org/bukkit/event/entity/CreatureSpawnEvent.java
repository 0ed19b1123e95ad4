// Part of the stand-in for the Paper server API: only the spawn reasons are used.
package org.bukkit.event.entity;

public class CreatureSpawnEvent {
    public enum SpawnReason {
        NATURAL,
        CHUNK_GEN,
        JOCKEY,
        VILLAGE_DEFENSE,
        VILLAGE_INVASION,
        REINFORCEMENTS,
        TRAP,
        RAID,
        PATROL,
        OCELOT_BABY,
        SPAWNER_EGG,
        BREEDING,
        COMMAND,
        CUSTOM,
        DEFAULT
    }
}
