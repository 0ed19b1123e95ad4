/*
 * Decides whether an entity must survive a renewal: players always do, and, when their flags are
 * on, named entities, tamed ones and those spawned for any cause outside a fixed set of natural or
 * world-driven causes are kept too.
 */
package com.renrarix.terrarenew.renewal

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.entity.Tameable
import org.bukkit.event.entity.CreatureSpawnEvent

/**
 * Preserves artificial or identifiable entities while allowing ordinary naturally-generated entities to renew.
 */
data class EntityPreservationPolicy(
    val preserveTamed: Boolean = true,
    val preserveNamed: Boolean = true,
    val preserveArtificial: Boolean = true
) {
    fun shouldPreserve(entity: Entity): Boolean {
        if (entity is Player) return true
        if (preserveNamed && entity.customName() != null) return true
        if (preserveTamed && entity is Tameable && entity.isTamed) return true
        // With preserveArtificial off, any entity that is not a player and not caught by an
        // enabled name or tame check is left to renew.
        return preserveArtificial && entity.entitySpawnReason !in RENEWABLE_REASONS
    }

    private companion object {
        /**
         * Spawn causes treated as ordinary world activity, so such entities may be replaced.
         */
        val RENEWABLE_REASONS = setOf(
            CreatureSpawnEvent.SpawnReason.NATURAL,
            CreatureSpawnEvent.SpawnReason.CHUNK_GEN,
            CreatureSpawnEvent.SpawnReason.JOCKEY,
            CreatureSpawnEvent.SpawnReason.VILLAGE_DEFENSE,
            CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION,
            CreatureSpawnEvent.SpawnReason.REINFORCEMENTS,
            CreatureSpawnEvent.SpawnReason.TRAP,
            CreatureSpawnEvent.SpawnReason.RAID,
            CreatureSpawnEvent.SpawnReason.PATROL,
            CreatureSpawnEvent.SpawnReason.OCELOT_BABY
        )
    }
}
