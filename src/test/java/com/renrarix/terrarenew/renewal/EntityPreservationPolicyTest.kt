/*
 * Checks which entities EntityPreservationPolicy keeps. Players are always kept. Named, tamed and
 * egg-spawned entities are kept while their flags are on. Unnamed, untamed entities from chunk
 * generation are not kept. Variants are made from keepAll with copy, turning off one flag at a
 * time.
 */
package com.renrarix.terrarenew.renewal

import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.entity.*
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class EntityPreservationPolicyTest {
    private val at = Location(null, 0.0, 64.0, 0.0)
    private val keepAll = EntityPreservationPolicy()

    private fun pig(reason: SpawnReason = SpawnReason.CHUNK_GEN) = Entity(EntityType.PIG, at, reason)
    private fun namedPig() = pig().apply { customName(Component.text("x")) }
    private fun tamedWolf() = Wolf(at, SpawnReason.CHUNK_GEN).apply { isTamed = true }

    @Test
    fun `players are always kept`() {
        assertTrue(EntityPreservationPolicy(false, false, false).shouldPreserve(Player("Alex", at, false)))
    }

    @Test
    fun `named, tamed and artificial entities are kept, natural ones renew`() {
        val kept = listOf(namedPig(), tamedWolf(), pig(SpawnReason.SPAWNER_EGG))
        assertTrue(kept.all(keepAll::shouldPreserve))
        // Being a wolf alone does not count as tamed.
        assertFalse(keepAll.shouldPreserve(pig()) || keepAll.shouldPreserve(Wolf(at, SpawnReason.CHUNK_GEN)))
    }

    @Test
    fun `each flag turned off lets its kind go`() {
        assertFalse(keepAll.copy(preserveNamed = false).shouldPreserve(namedPig()))
        assertFalse(keepAll.copy(preserveTamed = false).shouldPreserve(tamedWolf()))
        assertFalse(keepAll.copy(preserveArtificial = false).shouldPreserve(pig(SpawnReason.SPAWNER_EGG)))
    }
}
