package com.renrarix.terrarenew.renewal

import com.renrarix.terrarenew.scheduler.SchedulerFacade
import org.bukkit.Bukkit
import org.bukkit.GameRule
import org.bukkit.World
import org.bukkit.WorldCreator
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class TemplateWorldManager(private val scheduler: SchedulerFacade, private val namePrefix: String) {
    private val worlds = ConcurrentHashMap<UUID, CompletableFuture<World>>()
    /**
     * A fresh random segment per instance means template names from earlier sessions never match
     * isTemplate.
     */
    private val sessionPrefix = "$namePrefix${UUID.randomUUID().toString().replace("-", "")}_"

    /**
     * Caching the future per source UID lets concurrent callers share one creation, so each source
     * gets at most one template; a creation that failed is tried again by the next caller.
     */
    fun templateFor(source: World): CompletableFuture<World> = worlds.compute(source.uid) { _, cached ->
        cached?.takeUnless { it.isCompletedExceptionally } ?: scheduler.global {
            val name = sessionPrefix + source.uid.toString().replace("-", "")
            // A world already loaded under this name is reused instead of created again.
            val world = Bukkit.getWorld(name) ?: WorldCreator(name).seed(source.seed).environment(source.environment).generateStructures(true).apply {
                source.worldType?.let(::type)
                source.generator?.let(::generator)
                source.biomeProvider?.let(::biomeProvider)
            }.createWorld()?.apply {
                isAutoSave = false
                setGameRule(GameRule.DO_MOB_SPAWNING, false)
                // Marker file identifying the folder as a disposable template world
                Files.writeString(worldFolder.toPath().resolve(TemplateDirectoryCleaner.MARKER), "TerraRenew ephemeral world")
            }
            checkNotNull(world) { "Could not create template world for ${source.name}" }
        }
    }!!

    fun isTemplate(world: World): Boolean = world.name.startsWith(sessionPrefix)

    fun close(): List<Path> {
        if (worlds.isEmpty()) return emptyList()
        val failed = mutableListOf<Path>()
        val worldContainer = Bukkit.getWorldContainer().toPath()
        // Templates whose creation is still pending or has failed are skipped.
        worlds.values.mapNotNull { runCatching { it.getNow(null) }.getOrNull() }.forEach { world ->
            val path = world.worldFolder.toPath()
            // Deletion is attempted only after a successful unload, and the unload skips saving.
            if (!Bukkit.unloadWorld(world, false) || !TemplateDirectoryCleaner.delete(path, worldContainer, namePrefix)) failed.add(path)
        }
        worlds.clear()
        return failed
    }
}
