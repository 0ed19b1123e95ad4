/*
 * Loads messages.yml from the plugin data folder and renders its entries as Adventure components
 * through MiniMessage, adding the configured prefix and placeholders. reload() swaps the volatile
 * configuration in one assignment, so readers see either the old file or the new one.
 */
package com.renrarix.terrarenew.config

import java.io.File

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

class MessageService(private val plugin: JavaPlugin) {
    private val miniMessage = MiniMessage.miniMessage()
    @Volatile
    private var messages = YamlConfiguration()

    fun reload() {
        val file = File(plugin.dataFolder, "messages.yml")
        if (!file.exists()) plugin.saveResource("messages.yml", false)
        messages = YamlConfiguration.loadConfiguration(file)
    }

    fun component(key: String, placeholders: Map<String, Any?> = emptyMap()): Component {
        // A key missing from the file uses the missing-message text instead, and that text also
        // gets a key placeholder naming the requested key.
        val raw = messages.getString(key) ?: messages.getString("missing-message", "")!!
        // The prefix entry is not prefixed again.
        val prefix = if (key == "prefix") "" else messages.getString("prefix", "")!!
        val values = if (messages.contains(key)) placeholders else placeholders + ("key" to key)
        // Unparsed placeholders insert values as literal text, and a null value becomes empty.
        val resolvers = values.map { (name, value) ->
            Placeholder.unparsed(name, value?.toString().orEmpty())
        }
        return miniMessage.deserialize(prefix + raw, *resolvers.toTypedArray())
    }

    fun send(audience: Audience, key: String, placeholders: Map<String, Any?> = emptyMap()) =
        audience.sendMessage(component(key, placeholders))
}
