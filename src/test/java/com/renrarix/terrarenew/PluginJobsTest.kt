/*
 * Runs the plug-in's lifecycle and bookkeeping commands end to end. Each test starts a TestServer,
 * types commands as the op player or the console, and compares the exact lines sent back, each
 * beginning with the "[TerraRenew] " prefix. The tests cover what enabling and disabling leave
 * behind, argument errors, permission refusals, reload, marks surviving a restart, and tab
 * completion.
 */
package com.renrarix.terrarenew

import com.renrarix.terrarenew.api.TerraRenewApi
import com.renrarix.terrarenew.api.TerraRenewProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Start, stop and the commands that keep marks, typed into the plug-in enabled on the stand-in. */
class PluginJobsTest {
    private val prefix = "[TerraRenew] "

    @Test
    fun `start copies the settings, creates the database and registers the command and the API`() {
        TestServer().use { t ->
            val data = File(t.folder, "plugins/TerraRenew")
            // Enabling must copy both bundled YAML files into the data folder and create the
            // SQLite database beside them.
            assertTrue(listOf("config.yml", "messages.yml", "terrarenew.db").all { File(data, it).isFile })
            assertTrue("TerraRenew v1.0.0 enabled for Minecraft 1.21.4 using PAPER_TEMPLATE_1_21" in t.log)
            // The static provider and the Bukkit services registry must hand back the very same
            // API instance.
            assertSame(TerraRenewProvider.get(), t.server.servicesManager.load(TerraRenewApi::class.java))
            assertEquals(listOf(prefix + "No marks."), t.player("terrarenew list"))
        }
    }

    @Test
    fun `an unsupported server version refuses to enable`() {
        // On 1.20.6 the plug-in stays disabled and never registers a provider, so asking the
        // provider throws.
        TestServer(version = "1.20.6").use { t ->
            assertFalse(t.plugin.isEnabled)
            assertThrows<IllegalStateException> { TerraRenewProvider.get() }
        }
    }

    @Test
    fun `stop clears the provider and closes the database`() {
        TestServer().use { t ->
            // SQLite keeps its write-ahead log beside the database while a connection is open.
            val wal = File(t.folder, "plugins/TerraRenew/terrarenew.db-wal")
            assertTrue(wal.exists())
            t.server.pluginManager.disablePlugin(t.plugin)
            assertThrows<IllegalStateException> { TerraRenewProvider.get() }
            // The write-ahead log disappears only once the connection is closed. Its absence shows
            // that disabling closed the database.
            assertFalse(wal.exists())
        }
    }

    @Test
    fun `usage and refusals answer with their messages`() {
        TestServer().use { t ->
            val usage = t.player("terrarenew")
            assertTrue(usage.single().startsWith(prefix + "Usage: /terrarenew"))
            // An unknown sub-command gets the same usage line as no arguments at all.
            assertEquals(usage, t.player("terrarenew foo"))
            // chunk renew is for players only, so the console gets the refusal.
            assertEquals(listOf(prefix + "Only a player can use this command."), t.console("terrarenew chunk renew"))
            assertEquals(listOf(prefix + "Invalid duration; use a positive value such as 30s, 15m, 6h or 90d."), t.player("terrarenew chunk mark a xyz"))
            assertEquals(listOf(prefix + "Chunk coordinates must be whole numbers."), t.player("terrarenew chunk renew 1 x"))
            // Without op the player loses its permissions, so list names the node it needs.
            t.player.isOp = false
            assertEquals(listOf(prefix + "You need the permission terrarenew.command.list."), t.player("terrarenew list"))
        }
    }

    @Test
    fun `reload reads settings and messages again and drops pending confirmations`() {
        TestServer().use { t ->
            assertEquals(prefix + "Confirmation required: repeat the same command within 30 seconds.", t.player("terrarenew chunk renew").last())
            File(t.folder, "plugins/TerraRenew/messages.yml").appendText("\nreload-success: \"Read again.\"\n")
            t.writeConfig(mapOf("confirmation-window" to "5s"))
            // The reply uses the appended reload-success text, which shows that messages.yml was
            // read again.
            assertEquals(listOf(prefix + "Read again."), t.player("terrarenew reload"))
            // The same line again after a reload asks once more, with the new window.
            assertEquals(prefix + "Confirmation required: repeat the same command within 5 seconds.", t.player("terrarenew chunk renew").last())
        }
    }

    @Test
    fun `marks are stored, listed, shown and removed, and kept across a restart`() {
        // The first server is stopped rather than closed. Its folder and database survive for the
        // second server, which is built on the same folder.
        val first = TestServer()
        val before = Instant.now()
        // The reply prints the period as an ISO-8601 Duration, so two hours reads PT2H.
        assertEquals(listOf(prefix + "Marked home; due in PT2H."), first.player("terrarenew chunk mark home 2h"))
        first.player("terrarenew chunk mark spawn")
        first.stop()
        TestServer(folder = first.folder).use { t ->
            assertEquals(
                listOf("Marks:", "- home: chunk in world at chunk [0, 0], due", "- spawn: chunk in world at chunk [0, 0], due").map { prefix + it },
                t.player("terrarenew list").map { it.substringBefore(" 20") },
            )
            val info = t.player("terrarenew info home").single()
            assertTrue(info.startsWith(prefix + "home: chunk in world at chunk [0, 0]; last unloaded"))
            // info ends with "due <instant>.", so the instant is parsed from after "due " with the
            // final period stripped.
            val due = Instant.parse(info.substringAfter("due ").trimEnd('.'))
            // The mark was made between before and now, so its due time must fall two hours after
            // some instant in that span.
            assertTrue(due >= before.plus(Duration.ofHours(2)) && due <= Instant.now().plus(Duration.ofHours(2)))
            assertEquals(listOf(prefix + "Removed the mark home."), t.player("terrarenew unmark home"))
            // A second unmark of the same id reports the mark as missing.
            assertEquals(listOf(prefix + "No mark named home."), t.player("terrarenew unmark home"))
            assertEquals(listOf(prefix + "No mark named nothing."), t.player("terrarenew info nothing"))
        }
    }

    @Test
    fun `tab completion offers the sub-commands, then renew and mark`() {
        TestServer().use { t ->
            assertEquals(listOf("reload", "chunk", "structure", "unmark", "list", "info"), t.server.tabComplete(t.player, "terrarenew "))
            assertEquals(listOf("renew", "mark"), t.server.tabComplete(t.player, "terrarenew chunk "))
            // Prefix matching ignores case, so "ST" completes to structure.
            assertEquals(listOf("structure"), t.server.tabComplete(t.player, "terrarenew ST"))
        }
    }
}
