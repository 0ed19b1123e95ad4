package com.renrarix.terrarenew

import com.renrarix.terrarenew.api.RenewalResult
import com.renrarix.terrarenew.event.TerraRenewPostRenewEvent
import com.renrarix.terrarenew.event.TerraRenewPreRenewEvent
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.WorldCreator
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin

/**
 * The stand-in server with one world, TerraRenew loaded through the plugin.yml on the test class
 * path and enabled as the start example enables the jar, and one op player at the spawn.
 * [config] overrides config.yml keys before the plug-in starts.
 */
class TestServer(
    config: Map<String, Any> = emptyMap(),
    version: String = "1.21.4",
    val folder: File = Files.createTempDirectory("terrarenew").toFile(),
) : AutoCloseable {
    val server = Server(folder, version)
    val world = server.createWorld(WorldCreator("world").seed(SEED))
    val plugin: Plugin
    val player: Player
    val log = mutableListOf<String>()

    init {
        if (config.isNotEmpty()) writeConfig(config)
        val loader = javaClass.classLoader
        plugin = server.pluginManager.loadPlugin(loader, loader.getResourceAsStream("plugin.yml")!!)
        plugin.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { synchronized(log) { log += record.message } }
            override fun flush() {}
            override fun close() {}
        })
        server.pluginManager.enablePlugin(plugin)
        player = server.addPlayer("Steve", Location(world, 0.5, 65.0, 0.5), true)
    }

    /** Writes config.yml in the data folder: the bundled defaults with [values] over them. */
    fun writeConfig(values: Map<String, Any>) {
        val config = YamlConfiguration.loadConfiguration(File(javaClass.classLoader.getResource("config.yml")!!.toURI()))
        values.forEach(config::set)
        config.save(File(folder, "plugins/TerraRenew/config.yml"))
    }

    /** Types the line as the player (without its slash) and answers what the player was told. */
    fun player(line: String): List<String> = typed(player) { server.dispatchCommand(player, line) }

    fun console(line: String): List<String> =
        typed(server.consoleSender) { server.dispatchCommand(server.consoleSender, line) }

    private fun typed(sender: org.bukkit.command.CommandSender, action: () -> Unit): List<String> {
        val before = sender.receivedMessages.size
        action()
        server.awaitIdle(60_000)
        return sender.receivedMessages.drop(before)
    }

    /** The due time that `info` shows for a mark. */
    fun due(id: String): Instant = Instant.parse(player("terrarenew info $id").single().substringAfter("due ").trimEnd('.'))

    fun <T> sync(action: () -> T): T = server.callOnMain(action)

    fun block(x: Int, y: Int, z: Int): String = sync { world.getBlockAt(x, y, z).blockData.asString }

    fun setBlock(x: Int, y: Int, z: Int, data: String) = sync { world.getBlockAt(x, y, z).setBlockData(org.bukkit.Bukkit.createBlockData(data)) }

    fun teleport(x: Double, y: Double, z: Double) {
        sync { player.teleport(Location(world, x, y, z)) }
        server.awaitIdle(60_000)
    }

    /** Stops the server, keeping its folder for a restart. */
    fun stop() = server.shutdown()

    override fun close() {
        stop()
        folder.deleteRecursively()
    }

    companion object {
        /** The start example's seed: its pyramid of region (0, -1) spans blocks x 19..39, z -57..-37. */
        const val SEED = 20260801L
        const val PYRAMID_X = 29
        const val PYRAMID_Z = -47
    }
}

/** Hands each pre-renew event to [pre] and keeps every announced result. */
class RenewListener(private val pre: (TerraRenewPreRenewEvent) -> Unit = {}) : Listener {
    val results: MutableList<RenewalResult> = CopyOnWriteArrayList()

    @EventHandler
    fun onPre(event: TerraRenewPreRenewEvent) = pre(event)

    @EventHandler
    fun onPost(event: TerraRenewPostRenewEvent) {
        results += event.result
    }
}
