/*
 * Builds a MessageService over the running plug-in's messages.yml and renders messages to plain
 * text. Unknown keys produce a fallback that names the key, placeholder values are inserted
 * literally, null becomes empty, and each line begins with the prefix.
 */
package com.renrarix.terrarenew.config

import com.renrarix.terrarenew.TestServer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessageServiceTest {
    @Test
    fun `a missing key is named and placeholder values are inserted as plain text`() {
        TestServer().use { t ->
            val messages = MessageService(t.plugin as JavaPlugin).also { it.reload() }
            fun plain(key: String, values: Map<String, Any?> = emptyMap()) =
                PlainTextComponentSerializer.plainText().serialize(messages.component(key, values))
            // The fallback names the requested key, and the supplied key value "other" is ignored.
            assertEquals("[TerraRenew] Missing message: no-such-key", plain("no-such-key", mapOf("key" to "other")))
            // Tags inside a value are text, not formatting, and null is empty.
            assertEquals("[TerraRenew] No mark named <red>x</red>.", plain("unknown-mark", mapOf("id" to "<red>x</red>")))
            assertEquals("[TerraRenew] The renewal failed: ", plain("renewal-failed", mapOf("reason" to null)))
            assertEquals("[TerraRenew] ", plain("prefix"))
        }
    }
}
