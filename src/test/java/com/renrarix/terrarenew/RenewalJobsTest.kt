/*
 * Runs real renewals through commands and the API on the seeded world, then reads blocks, biomes,
 * entities and stored marks back. The tests expect several things. Only blocks that differ from
 * fresh terrain are counted. Chunk renewal restores biomes and structure renewal does not. Masks
 * from providers and pre-renew listeners keep blocks and entities. Confirmations depend on the
 * typed line, the time window and the masks in force. Every result is announced by the post-renew
 * event. ClaimsPlugin supplies a provider owned by a second plug-in.
 */
package com.renrarix.terrarenew

import com.renrarix.terrarenew.api.BlockPoint
import com.renrarix.terrarenew.api.CuboidMask
import com.renrarix.terrarenew.api.ProtectionMask
import com.renrarix.terrarenew.api.RenewalCause
import com.renrarix.terrarenew.api.RenewalResult
import com.renrarix.terrarenew.api.TerraRenewApi
import com.renrarix.terrarenew.api.TerraRenewProvider
import com.renrarix.terrarenew.event.TerraRenewPreRenewEvent
import com.renrarix.terrarenew.storage.SqliteRenewalRepository
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.WorldCreator
import org.bukkit.block.Biome
import org.bukkit.entity.EntityType
import org.bukkit.entity.Wolf
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A second plug-in that protects blocks 1..3 of chunk (0, 0) under its own name. */
class ClaimsPlugin : JavaPlugin() {
    override fun onEnable() {
        // The provider returns the same fixed cuboid on every query. It is registered under the
        // plug-in's own name, so it belongs to that plug-in.
        server.servicesManager.load(TerraRenewApi::class.java).registerProtectionProvider(name) { listOf(CLAIM) }
    }

    companion object {
        /**
         * The box spans x and z 1..3 at heights 60..70. Block (2, 64, 2) is protected; (8, 64, 8)
         * is not.
         */
        val CLAIM = CuboidMask(BlockPoint(1, 60, 1), BlockPoint(3, 70, 3))
    }
}

/** Renewing chunks and structures by command and through the API, on the stand-in's worlds. */
class RenewalJobsTest {
    private val prefix = "[TerraRenew] "

    /**
     * Waits up to a minute for an API renewal of one main-world chunk. The default (0, 0) is the
     * chunk the player spawns in.
     */
    private fun TestServer.renew(x: Int = 0, z: Int = 0): RenewalResult =
        TerraRenewProvider.get().renewChunk(world, x, z).get(60, TimeUnit.SECONDS)

    @Test
    fun `chunk renew asks for confirmation, then rebuilds the player's chunk and reschedules its mark`() {
        TestServer().use { t ->
            val surface = t.block(1, 64, 1)
            t.setBlock(1, 64, 1, "minecraft:diamond_block")
            // The air at y 40 replaces generated stone. With the diamond block, it makes the two
            // changed blocks reported later; the biome edit is not counted.
            t.setBlock(2, 40, 2, "minecraft:air")
            val biome = t.sync { t.world.getBiome(3, 64, 3) }
            t.sync { t.world.setBiome(3, 64, 3, Biome.DESERT) }
            t.player("terrarenew chunk mark home 2h")
            // The player stands in chunk (0, 0), so the first try warns about players inside as
            // well as asking for confirmation.
            assertEquals(
                listOf("1 player(s) are inside the area to renew.", "Confirmation required: repeat the same command within 30 seconds.").map { prefix + it },
                t.player("terrarenew chunk renew"),
            )
            assertEquals(
                listOf("Renewing world [0, 0]...", "Renewed world [0, 0]: 2 blocks changed, 0 entities restored.").map { prefix + it },
                t.player("terrarenew  Chunk renew"),
            )
            assertEquals(surface, t.block(1, 64, 1))
            assertEquals("minecraft:stone", t.block(2, 40, 2))
            assertEquals(biome, t.sync { t.world.getBiome(3, 64, 3) })
            // After renewing, the mark is rescheduled by the 90-day default inactivity period, not
            // by its original two hours.
            assertTrue(t.due("home") > Instant.now().plus(Duration.ofDays(89)))
        }
    }

    @Test
    fun `chunk renew by coordinates brings back the generated chest and animal`() {
        TestServer().use { t ->
            val chest = t.sync { t.world.getChunkAt(2, 0).tileEntities.single() }
            t.setBlock(chest.x, chest.y, chest.z, "minecraft:stone")
            val cow = t.sync { t.world.getChunkAt(2, 0).entities.single() }
            t.player("terrarenew chunk renew 2 0")
            // Only the replaced chest differs. The animal comes back at the same position, and it
            // is the only one in the chunk with a new UUID, so the old one was removed.
            assertEquals(prefix + "Renewed world [2, 0]: 1 blocks changed, 1 entities restored.", t.player("terrarenew chunk renew 2 0").last())
            assertEquals("minecraft:chest", t.block(chest.x, chest.y, chest.z))
            val renewed = t.sync { t.world.getChunkAt(2, 0).entities.single() }
            assertEquals(EntityType.COW, renewed.type)
            assertEquals(cow.location.toVector().x, renewed.location.toVector().x)
            assertNotEquals(cow.uniqueId, renewed.uniqueId)
        }
    }

    @Test
    fun `a confirmation with another line, after the window or with a moved claim asks again`() {
        // A one-second window lets a short sleep outlast it.
        TestServer(mapOf("confirmation-window" to "1s")).use { t ->
            val asks = prefix + "Confirmation required: repeat the same command within 1 seconds."
            assertEquals(asks, t.player("terrarenew chunk renew").last())
            // "0 0" is a different line from the bare command, so it asks afresh even though it
            // names the same chunk.
            assertEquals(asks, t.player("terrarenew chunk renew 0 0").last())
            Thread.sleep(1500)
            var claim = CuboidMask(BlockPoint(4, 60, 4), BlockPoint(6, 70, 6))
            // The lambda captures the variable claim, so reassigning claim changes what the
            // provider returns at its next query.
            TerraRenewProvider.get().registerProtectionProvider("Claims") { listOf(claim) }
            assertEquals(asks, t.player("terrarenew chunk renew 0 0").last())
            claim = CuboidMask(BlockPoint(8, 60, 8), BlockPoint(9, 70, 9))
            // The window has not expired, but the claim moved, so the pending confirmation no
            // longer matches and the command asks again.
            assertEquals(asks, t.player("terrarenew chunk renew 0 0").last())
            // Same line, same masks and within the window, so it runs. Nothing was edited, so
            // nothing changes.
            assertEquals(prefix + "Renewed world [0, 0]: 0 blocks changed, 0 entities restored.", t.player("terrarenew chunk renew 0 0").last())
        }
    }

    @Test
    fun `structure renew rebuilds the pyramid in every chunk it spans, only inside its pieces`() {
        TestServer().use { t ->
            t.teleport(29.5, 64.0, -46.5)
            // These edits lie in chunks (1, -3), (1, -4) and (2, -3), so the renewal must cover
            // several chunks of the pyramid.
            val edits = listOf(Triple(29, 64, -47), Triple(19, 65, -50), Triple(39, 65, -40))
            val generated = edits.map { (x, y, z) -> t.block(x, y, z) }
            edits.forEach { (x, y, z) -> t.setBlock(x, y, z, "minecraft:glass") }
            // Inside the structure's box but in none of its pieces.
            t.setBlock(30, 75, -47, "minecraft:glass")
            t.sync { t.world.setBiome(29, 64, -47, Biome.PLAINS) }
            // A key for a structure absent at this position is refused at once, without asking for
            // confirmation.
            assertEquals(listOf(prefix + "No matching structure here."), t.player("terrarenew structure renew minecraft:igloo"))
            t.player("terrarenew structure renew")
            val result = t.player("terrarenew structure renew").last()
            // Only the three edits count. The glass block outside every piece stays, and the biome
            // edit stays too.
            assertTrue(result.startsWith(prefix + "Renewed minecraft:desert_pyramid: 3 blocks changed"), result)
            assertEquals(generated, edits.map { (x, y, z) -> t.block(x, y, z) })
            assertEquals("minecraft:chest", t.block(29, 64, -47))
            assertEquals("minecraft:glass", t.block(30, 75, -47))
            assertEquals(Biome.PLAINS, t.sync { t.world.getBiome(29, 64, -47) })
        }
    }

    @Test
    fun `structures are chosen by key, and marked with their chunk bounds in every argument form`() {
        TestServer().use { t ->
            // Chunk (2, -4) holds the pyramid's corner and the well beside it.
            t.teleport(40.5, 70.0, -55.5)
            // Without a key, two overlapping structures are listed and nothing is renewed.
            assertEquals(listOf(prefix + "Several structures are here; name one: minecraft:desert_pyramid, minecraft:desert_well"), t.player("terrarenew structure renew"))
            // A key without a namespace is accepted for desert_well.
            assertTrue(t.player("terrarenew structure renew desert_well").last().contains("Confirmation required"))
            t.teleport(29.5, 64.0, -46.5)
            // The four forms are: id only; id and duration; id, key and duration; id and
            // namespaced key. Each must store the pyramid.
            listOf("a", "b 3h", "c desert_pyramid 3h", "d minecraft:desert_pyramid").forEach { t.player("terrarenew structure mark $it") }
            // The plug-in's database file is opened directly to read columns that the commands
            // never print.
            SqliteRenewalRepository("jdbc:sqlite:" + File(t.folder, "plugins/TerraRenew/terrarenew.db").absolutePath).use { repository ->
                val marks = listOf("a", "b", "c", "d").map { repository.find(it)!! }
                marks.forEach {
                    assertEquals("minecraft:desert_pyramid", it.structureKey)
                    // (1, -3) is the start chunk. The chunk bounds come from the block span x
                    // 19..39, z -57..-37 shifted right by 4: 19→1, 39→2, -57→-4, -37→-3.
                    assertEquals(listOf(1, -3, 1, 2, -4, -3), listOf(it.chunkX, it.chunkZ, it.minChunkX, it.maxChunkX, it.minChunkZ, it.maxChunkZ))
                }
                // Marks made without a duration get the default 90 days, which is 2160 hours. b
                // and c got 3 hours.
                assertEquals(listOf(90L * 24, 3, 3, 90L * 24), marks.map { Duration.between(it.lastUnloadedAt, it.dueAt).toHours() })
            }
            t.player("terrarenew structure renew")
            // Two calls are needed, because the first only asks for confirmation. Renewing then
            // resets b by the full default period.
            t.player("terrarenew structure renew")
            assertTrue(t.due("b") > Instant.now().plus(Duration.ofDays(89)))
        }
    }

    @Test
    fun `the API renews chunks and structures with cause API, and stop removes the template world`() {
        // use is avoided because the test stops the server itself and then inspects files before
        // deleting them.
        val t = TestServer()
        try {
            val chunk = t.renew(-1, 0)
            assertEquals(RenewalResult.Status.SUCCESS to RenewalCause.API, chunk.status to chunk.request.cause)
            // renewStructure takes the pyramid found in its start chunk (1, -3).
            val pyramid = t.sync { t.world.getChunkAt(1, -3).structures.single() }
            val structure = TerraRenewProvider.get().renewStructure(t.world, pyramid).get(60, TimeUnit.SECONDS)
            assertEquals(RenewalResult.Status.SUCCESS to RenewalCause.API, structure.status to structure.request.cause)
            // The first renewal creates a template world whose name starts with the default
            // prefix, with a real folder on disk.
            val template = t.server.worlds.single { it.name.startsWith("terrarenew_template_") }.worldFolder
            assertTrue(template.isDirectory)
            // A file where the second world's template folder goes fails that template; stop
            // still removes the first and closes the database.
            val other = t.sync { t.server.createWorld(WorldCreator("other").seed(TestServer.SEED)) }
            // Template folders end in "_" plus the world's UID without dashes. A plain file at the
            // name meant for "other" makes that world's renewal fail.
            File(template.parentFile, template.name.substringBeforeLast('_') + "_" + other.uid.toString().replace("-", "")).writeText("")
            assertEquals(RenewalResult.Status.FAILED, TerraRenewProvider.get().renewChunk(other, 0, 0).get(60, TimeUnit.SECONDS).status)
            t.stop()
            // Stopping removes the template world's folder and closes the database. The server's
            // own world and plugins folders remain.
            assertFalse(template.exists() || File(t.folder, "plugins/TerraRenew/terrarenew.db-wal").exists())
            assertTrue(File(t.folder, "world").isDirectory && File(t.folder, "plugins").isDirectory)
        } finally {
            // Deleted by hand, since close is never called.
            t.folder.deleteRecursively()
        }
    }

    @Test
    fun `a protection provider keeps its masks until it is unregistered or its plug-in disables`() {
        TestServer().use { t ->
            val loader = javaClass.classLoader
            // Loads ClaimsPlugin from an inline plugin.yml through the test class loader, so its
            // provider is registered as "Claims".
            val claims = t.server.pluginManager.loadPlugin(loader, "name: Claims\nversion: '1'\nmain: ${ClaimsPlugin::class.java.name}".byteInputStream())
            t.server.pluginManager.enablePlugin(claims)
            // One edit falls inside the claim and one falls outside it.
            fun edit() = t.setBlock(2, 64, 2, "minecraft:diamond_block").also { t.setBlock(8, 64, 8, "minecraft:diamond_block") }
            edit()
            // A CHUNK_GEN pig inside the claim survives renewal only while the claim protects it.
            val pig = t.sync { t.world.spawnEntity(Location(t.world, 2.5, 66.0, 2.5), EntityType.PIG, SpawnReason.CHUNK_GEN) }
            t.renew()
            assertEquals("minecraft:diamond_block", t.block(2, 64, 2))
            assertNotEquals("minecraft:diamond_block", t.block(8, 64, 8))
            assertTrue(pig.isValid)
            // Disabling Claims drops its provider. The next renewal restores (2, 64, 2) and
            // removes the pig.
            t.server.pluginManager.disablePlugin(claims)
            t.renew()
            assertNotEquals("minecraft:diamond_block", t.block(2, 64, 2))
            assertFalse(pig.isValid)
            edit()
            TerraRenewProvider.get().registerProtectionProvider("Other") { listOf(ClaimsPlugin.CLAIM) }
            // "OTHER" removes the provider registered as "Other", so provider names are matched
            // regardless of case.
            TerraRenewProvider.get().unregisterProtectionProvider("OTHER")
            t.renew()
            assertNotEquals("minecraft:diamond_block", t.block(2, 64, 2))
        }
    }

    @Test
    fun `pre-renew listeners cancel or add masks, and every result is announced after`() {
        TestServer().use { t ->
            var action: (TerraRenewPreRenewEvent) -> Unit = { it.isCancelled = true }
            val listener = RenewListener { action(it) }
            t.server.pluginManager.registerEvents(listener, t.plugin)
            t.setBlock(2, 64, 2, "minecraft:diamond_block")
            t.setBlock(8, 64, 8, "minecraft:diamond_block")
            assertEquals(RenewalResult.Status.CANCELLED, t.renew().status)
            assertEquals("minecraft:diamond_block", t.block(8, 64, 8))
            // The event's mask collection can be added to. The claim protects (2, 64, 2) for this
            // renewal only.
            action = { (it.protectionMasks as MutableCollection<ProtectionMask>) += ClaimsPlugin.CLAIM }
            assertEquals(RenewalResult.Status.SUCCESS, t.renew().status)
            assertEquals("minecraft:diamond_block", t.block(2, 64, 2))
            assertNotEquals("minecraft:diamond_block", t.block(8, 64, 8))
            // A throwing provider fails the whole renewal. The message begins with the exception's
            // simple class name and its text.
            TerraRenewProvider.get().registerProtectionProvider("Broken") { error("boom") }
            val failed = t.renew()
            assertEquals(RenewalResult.Status.FAILED, failed.status)
            assertTrue(failed.message!!.startsWith("IllegalStateException: boom"))
            // The post-renew event fires for cancelled and failed results as well, in the order
            // they occurred.
            assertEquals(listOf("CANCELLED", "SUCCESS", "FAILED"), listener.results.map { it.status.name })
        }
    }

    @Test
    fun `named, tamed and egg-spawned animals survive a renewal until the preserve flags are off`() {
        TestServer().use { t ->
            fun spawn(type: EntityType, reason: SpawnReason) = t.sync { t.world.spawnEntity(Location(t.world, 8.5, 70.0, 8.5), type, reason) }
            val named = spawn(EntityType.PIG, SpawnReason.CHUNK_GEN).apply { customName(Component.text("Babe")) }
            val tamed = (spawn(EntityType.WOLF, SpawnReason.CHUNK_GEN) as Wolf).apply { isTamed = true }
            val egg = spawn(EntityType.PIG, SpawnReason.SPAWNER_EGG)
            val plain = spawn(EntityType.COW, SpawnReason.CHUNK_GEN)
            t.renew()
            // The custom name, taming and SPAWNER_EGG reason each keep an animal; the plain
            // CHUNK_GEN cow goes. The player is never removed.
            assertEquals(listOf(true, true, true, false, true), listOf(named, tamed, egg, plain, t.player).map { it.isValid })
            // Builds the three keys renewal.preserve.tamed-entities, named-entities and
            // artificial-entities, all set to false.
            t.writeConfig(listOf("tamed", "named", "artificial").associate { "renewal.preserve.$it-entities" to false })
            t.player("terrarenew reload")
            t.renew()
            assertEquals(listOf(false, false, false, true), listOf(named, tamed, egg, t.player).map { it.isValid })
        }
    }
}
