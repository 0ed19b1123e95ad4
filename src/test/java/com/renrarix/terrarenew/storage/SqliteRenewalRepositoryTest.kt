/*
 * Checks SqliteRenewalRepository against a fresh SQLite file in a temporary directory for each
 * test. It covers saving by id, deleting, finding due rows, finding rows that cover a chunk, and
 * retiming the rows of a target. Chunk rows name one chunk, while structure rows add a key and
 * chunk bounds. The helpers set both timestamps to now unless told otherwise.
 */
package com.renrarix.terrarenew.storage

import com.renrarix.terrarenew.api.*
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import org.bukkit.NamespacedKey
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir

class SqliteRenewalRepositoryTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var repo: SqliteRenewalRepository
    private val world = UUID.randomUUID()
    private val other = UUID.randomUUID()
    private val now = Instant.ofEpochMilli(1_700_000_000_000)

    private fun chunk(id: String, x: Int, z: Int, due: Instant = now, w: UUID = world) =
        StoredRenewal(id, RenewalKind.CHUNK, w, x, z, null, now, due)

    // Starts at chunk (s, s) and covers chunks x s-2..s+3, z s..s+1.
    private fun structure(id: String, s: Int, key: String = "minecraft:desert_pyramid") =
        StoredRenewal(id, RenewalKind.STRUCTURE, world, s, s, key, now, now, s - 2, s + 3, s, s + 1)

    @BeforeEach
    fun open() {
        // Loading the driver class registers it with DriverManager, so the jdbc:sqlite URL can be
        // opened.
        Class.forName("org.sqlite.JDBC")
        repo = SqliteRenewalRepository("jdbc:sqlite:${dir.resolve("test.db").toAbsolutePath()}")
        repo.initialize()
    }

    @AfterEach
    fun close() = repo.close()

    @Test
    fun `save overwrites by id and delete reports a removal`() {
        repo.save(chunk("a", 1, 1))
        val updated = chunk("a", 5, 6, due = now.plusSeconds(60))
        repo.save(updated)
        // One row with the second save's values remains, so save replaces rather than adds.
        assertEquals(listOf(updated), repo.list())
        assertTrue(repo.delete("a"))
        assertFalse(repo.delete("a"))
    }

    @Test
    fun `findDue includes now and orders by due time`() {
        listOf(chunk("a", 0, 0), chunk("b", 0, 0, now.minusSeconds(5)), chunk("c", 0, 0, now.plusMillis(1)))
            .forEach(repo::save)
        // c, due one millisecond after now, is left out. a, due exactly at now, is included. b,
        // due earlier, comes first.
        assertEquals(listOf("b", "a"), repo.findDue(now).map { it.id })
    }

    @Test
    fun `findIntersecting matches chunks exactly and structures by bounds`() {
        listOf(chunk("c", 1, 1), structure("s", 0), chunk("cw", 1, 1, w = other)).forEach(repo::save)
        fun ids(x: Int, z: Int) = repo.findIntersecting(world, x, z).map { it.id }.toSet()
        // s from 0 covers x -2..3 and z 0..1, so (1, 1) finds it and chunk c, while cw at the same
        // chunk lies in the other world.
        assertEquals(setOf("c", "s"), ids(1, 1))
        assertEquals(setOf("s"), ids(-2, 1))
        assertEquals(setOf("s"), ids(3, 0))
        // (4, 1) is one past the x bound and (3, 2) is one past the z bound.
        assertEquals(emptySet<String>(), ids(4, 1) + ids(3, 2))
    }

    @Test
    fun `touchTarget retimes only the matching row`() {
        // Each other row differs from "c" or "s" in one matched column.
        val rows = listOf(chunk("c", 1, 1), chunk("cz", 1, 2), chunk("cw", 1, 1, w = other),
            structure("s", 1), structure("sk", 1, "minecraft:igloo"), structure("sx", 5))
        rows.forEach(repo::save)
        val t = now.plusSeconds(100)
        repo.touchTarget(ChunkRenewalTarget(world, 1, 1), t, t)
        // This matches s only: sk differs in key and sx in starting chunk.
        repo.touchTarget(StructureRenewalTarget(world, NamespacedKey.minecraft("desert_pyramid"), 1, 1), t, t)
        // No row is at (9, 9), so this call changes nothing.
        repo.touchTarget(ChunkRenewalTarget(world, 9, 9), t, t)
        val expected = rows.map { if (it.id == "c" || it.id == "s") it.copy(lastUnloadedAt = t, dueAt = t) else it }
        // list is expected in id order, which differs from the save order here, since cz was saved
        // before cw.
        assertEquals(expected.sortedBy { it.id }, repo.list())
    }
}
