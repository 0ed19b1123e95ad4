/*
 * Stores renewal records in one SQLite table over a single JDBC connection opened in the
 * constructor. Every public method is @Synchronized, so calls from different scheduler threads
 * take turns on that connection; the private queryMany and toStoredRenewal helpers are reached
 * only from inside those methods. initialize must run first because it creates the table and
 * indexes. Instants are written and read as epoch milliseconds, so sub-millisecond precision is
 * lost on a round trip.
 */
package com.renrarix.terrarenew.storage

import com.renrarix.terrarenew.api.ChunkRenewalTarget
import com.renrarix.terrarenew.api.RenewalKind
import com.renrarix.terrarenew.api.RenewalTarget
import com.renrarix.terrarenew.api.StructureRenewalTarget
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID

class SqliteRenewalRepository(jdbcUrl: String) : RenewalRepository {
    private val connection: Connection = DriverManager.getConnection(jdbcUrl)

    @Synchronized
    override fun initialize() {
        connection.createStatement().use { statement ->
            statement.execute("PRAGMA journal_mode=WAL")
            statement.execute("PRAGMA foreign_keys=ON")
            // For structure rows, chunk_x/chunk_z hold the start chunk that touchTarget matches
            // on, and the min/max columns hold the inclusive bounds that findIntersecting tests;
            // chunk rows are matched on chunk_x/chunk_z alone.
            statement.execute("CREATE TABLE IF NOT EXISTS renewals (\n    id TEXT PRIMARY KEY,\n    kind TEXT NOT NULL,\n    world_id TEXT NOT NULL,\n    chunk_x INTEGER NOT NULL,\n    chunk_z INTEGER NOT NULL,\n    structure_key TEXT,\n    last_unloaded_at INTEGER NOT NULL,\n    due_at INTEGER NOT NULL,\n    min_chunk_x INTEGER NOT NULL,\n    max_chunk_x INTEGER NOT NULL,\n    min_chunk_z INTEGER NOT NULL,\n    max_chunk_z INTEGER NOT NULL\n)")
            statement.execute("CREATE INDEX IF NOT EXISTS idx_renewals_due_at ON renewals(due_at)")
            statement.execute("CREATE INDEX IF NOT EXISTS idx_renewals_chunk ON renewals(world_id, chunk_x, chunk_z)")
        }
    }

    @Synchronized
    override fun save(renewal: StoredRenewal) {
        // Upserts by id: a new id inserts a row, and an existing id has every other column
        // overwritten with the new values, so saving the same record twice leaves one row.
        connection.prepareStatement(
            """
            INSERT INTO renewals(id, kind, world_id, chunk_x, chunk_z, structure_key, last_unloaded_at, due_at,
                           min_chunk_x, max_chunk_x, min_chunk_z, max_chunk_z)
                           VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                           ON CONFLICT(id) DO UPDATE SET kind=excluded.kind, world_id=excluded.world_id,
                           chunk_x=excluded.chunk_x, chunk_z=excluded.chunk_z, structure_key=excluded.structure_key,
                           last_unloaded_at=excluded.last_unloaded_at, due_at=excluded.due_at,
                           min_chunk_x=excluded.min_chunk_x, max_chunk_x=excluded.max_chunk_x,
                           min_chunk_z=excluded.min_chunk_z, max_chunk_z=excluded.max_chunk_z
        """.trimIndent()
        ).use { statement ->
            statement.setString(1, renewal.id)
            // kind is stored by enum name, which toStoredRenewal reads back with valueOf and the
            // queries compare against 'CHUNK' and 'STRUCTURE'.
            statement.setString(2, renewal.kind.name)
            statement.setString(3, renewal.worldId.toString())
            statement.setInt(4, renewal.chunkX)
            statement.setInt(5, renewal.chunkZ)
            statement.setString(6, renewal.structureKey)
            statement.setLong(7, renewal.lastUnloadedAt.toEpochMilli())
            statement.setLong(8, renewal.dueAt.toEpochMilli())
            statement.setInt(9, renewal.minChunkX)
            statement.setInt(10, renewal.maxChunkX)
            statement.setInt(11, renewal.minChunkZ)
            statement.setInt(12, renewal.maxChunkZ)
            statement.executeUpdate()
        }
    }

    @Synchronized
    override fun find(id: String): StoredRenewal? {
        connection.prepareStatement("SELECT * FROM renewals WHERE id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { result ->
                return if (result.next()) result.toStoredRenewal() else null
            }
        }
    }

    /**
     * The bound is inclusive and rows come earliest first: with now at 1000 ms, rows due at 900
     * and 1000 are returned in that order, and one due at 1001 is not.
     */
    @Synchronized
    override fun findDue(now: Instant): List<StoredRenewal> =
        queryMany("SELECT * FROM renewals WHERE due_at <= ? ORDER BY due_at") { statement ->
            statement.setLong(1, now.toEpochMilli())
        }

    @Synchronized
    override fun list(): List<StoredRenewal> =
        queryMany("SELECT * FROM renewals ORDER BY id") { }

    /**
     * Chunk rows match only their exact chunk, while structure rows match when the chunk falls
     * inside their inclusive bounds. A structure spanning x -2..3 and z 0..1 matches chunk (3, 1)
     * but not (4, 1). The coordinates are bound twice because each appears twice in the SQL.
     */
    @Synchronized
    override fun findIntersecting(worldId: UUID, chunkX: Int, chunkZ: Int): List<StoredRenewal> =
        queryMany(
            "SELECT * FROM renewals WHERE world_id = ? AND\n           ((kind = 'CHUNK' AND chunk_x = ? AND chunk_z = ?) OR\n            (kind = 'STRUCTURE' AND ? BETWEEN min_chunk_x AND max_chunk_x AND ? BETWEEN min_chunk_z AND max_chunk_z))"
        ) { statement ->
            statement.setString(1, worldId.toString())
            statement.setInt(2, chunkX)
            statement.setInt(3, chunkZ)
            statement.setInt(4, chunkX)
            statement.setInt(5, chunkZ)
        }

    @Synchronized
    override fun delete(id: String): Boolean {
        connection.prepareStatement("DELETE FROM renewals WHERE id = ?").use { statement ->
            statement.setString(1, id)
            // True when at least one row was removed; an unknown id gives false.
            return statement.executeUpdate() > 0
        }
    }

    @Synchronized
    override fun touchTarget(target: RenewalTarget, lastUnloadedAt: Instant, dueAt: Instant) {
        // Picks the SQL and a binder for placeholders 3 and up by target type, while placeholders
        // 1 and 2 are set the same way below. Chunk targets match on their chunk; structure
        // targets match on start chunk plus structure key. Every matching row is updated, and no
        // match is a silent no-op.
        val (sql, bindTarget) = when (target) {
            is ChunkRenewalTarget ->
                "UPDATE renewals SET last_unloaded_at = ?, due_at = ? WHERE kind = 'CHUNK' AND world_id = ? AND chunk_x = ? AND chunk_z = ?" to { statement: PreparedStatement ->
                    statement.setString(3, target.worldId.toString())
                    statement.setInt(4, target.chunkX)
                    statement.setInt(5, target.chunkZ)
                }

            is StructureRenewalTarget ->
                "UPDATE renewals SET last_unloaded_at = ?, due_at = ? WHERE kind = 'STRUCTURE' AND world_id = ? AND chunk_x = ? AND chunk_z = ? AND structure_key = ?" to { statement: PreparedStatement ->
                    statement.setString(3, target.worldId.toString())
                    statement.setInt(4, target.startChunkX)
                    statement.setInt(5, target.startChunkZ)
                    statement.setString(6, target.structureKey.toString())
                }
        }
        connection.prepareStatement(sql).use { statement ->
            statement.setLong(1, lastUnloadedAt.toEpochMilli())
            statement.setLong(2, dueAt.toEpochMilli())
            bindTarget(statement)
            statement.executeUpdate()
        }
    }

    /**
     * Binds the parameters, runs the query and collects every row in result order; no rows gives
     * an empty list.
     */
    private fun queryMany(sql: String, bind: (PreparedStatement) -> Unit): List<StoredRenewal> =
        connection.prepareStatement(sql).use { statement ->
            bind(statement)
            statement.executeQuery().use { result ->
                buildList { while (result.next()) add(result.toStoredRenewal()) }
            }
        }

    private fun ResultSet.toStoredRenewal(): StoredRenewal {
        val id = getString("id")
        // valueOf and UUID.fromString throw if a stored kind or world id is not a valid enum name
        // or UUID, which aborts the whole query.
        val kind = RenewalKind.valueOf(getString("kind"))
        val worldId = UUID.fromString(getString("world_id"))
        val chunkX = getInt("chunk_x")
        val chunkZ = getInt("chunk_z")
        val structureKey = getString("structure_key")
        val lastUnloadedAt = Instant.ofEpochMilli(getLong("last_unloaded_at"))
        val dueAt = Instant.ofEpochMilli(getLong("due_at"))
        return StoredRenewal(
            id, kind, worldId, chunkX, chunkZ, structureKey, lastUnloadedAt, dueAt,
            getInt("min_chunk_x"), getInt("max_chunk_x"), getInt("min_chunk_z"),
            getInt("max_chunk_z")
        )
    }

    @Synchronized
    override fun close() {
        // Later calls on this repository use the closed connection, which makes JDBC throw a
        // SQLException.
        connection.close()
    }
}
