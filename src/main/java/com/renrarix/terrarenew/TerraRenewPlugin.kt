/*
 * Boots the plugin: it loads the config and messages, opens a SQLite repository in the data
 * folder, and picks a world-generation adapter based on whether Folia's classes are present and on
 * the server version. It then wires a renewal coordinator into the public API, the command, two
 * event listeners and an automatic scheduler. Settings live in one mutable field that
 * collaborators read through lambdas, so a reload that replaces the field reaches them without
 * rebuilding them. Shutdown clears the provider, stops scheduling, removes template worlds and
 * closes storage, each step guarded because enabling may have failed partway.
 */
package com.renrarix.terrarenew

import com.renrarix.terrarenew.api.ProtectionProviderLifecycleListener
import com.renrarix.terrarenew.api.TerraRenewApi
import com.renrarix.terrarenew.api.TerraRenewApiImpl
import com.renrarix.terrarenew.api.TerraRenewProvider
import com.renrarix.terrarenew.command.TerraRenewCommand
import com.renrarix.terrarenew.config.MessageService
import com.renrarix.terrarenew.config.TerraRenewSettings
import com.renrarix.terrarenew.nms.FoliaInMemoryGenerationAdapter
import com.renrarix.terrarenew.nms.MinecraftVersion
import com.renrarix.terrarenew.nms.PaperGenerationAdapter
import com.renrarix.terrarenew.nms.ServerCompatibility
import com.renrarix.terrarenew.renewal.EntityPreservationPolicy
import com.renrarix.terrarenew.renewal.RenewalCoordinator
import com.renrarix.terrarenew.renewal.TemplateWorldManager
import com.renrarix.terrarenew.scheduler.AutomaticRenewalScheduler
import com.renrarix.terrarenew.scheduler.ChunkActivityListener
import com.renrarix.terrarenew.scheduler.SchedulerFacade
import com.renrarix.terrarenew.storage.SqliteRenewalRepository
import java.io.File
import org.bukkit.plugin.ServicePriority
import org.bukkit.plugin.java.JavaPlugin

class TerraRenewPlugin : JavaPlugin() {
    private lateinit var messages: MessageService
    private lateinit var settings: TerraRenewSettings
    private lateinit var repository: SqliteRenewalRepository
    private lateinit var scheduler: SchedulerFacade
    private lateinit var automaticScheduler: AutomaticRenewalScheduler
    private lateinit var templates: TemplateWorldManager

    override fun onEnable() {
        saveDefaultConfig()
        messages = MessageService(this).also { it.reload() }
        settings = TerraRenewSettings.from(config)
        dataFolder.mkdirs()
        // Loading the driver class registers it for the jdbc:sqlite URL below; if the driver is
        // absent this throws and enabling stops before any repository exists.
        Class.forName("org.sqlite.JDBC")
        repository = SqliteRenewalRepository("jdbc:sqlite:${File(dataFolder, "terrarenew.db").absolutePath}")
        repository.initialize()
        scheduler = SchedulerFacade(this)
        // The template manager is built before the adapter because the Paper adapter and the chunk
        // listener both depend on it.
        templates = TemplateWorldManager(scheduler, settings.templateWorldPrefix)
        // Folia is detected by the presence of its regionized server class
        val folia = runCatching { Class.forName("io.papermc.paper.threadedregions.RegionizedServer") }.isSuccess
        val version = MinecraftVersion.parse(server.minecraftVersion)
        val profile = ServerCompatibility.profile(version, folia)
        val nms =
            if (folia) FoliaInMemoryGenerationAdapter(profile, scheduler)
            else PaperGenerationAdapter(templates, scheduler, profile)
        // The lambdas re-read settings on each call, so after a reload later work uses the new
        // batch size and entity flags.
        val coordinator =
            RenewalCoordinator(
                scheduler,
                nms,
                { settings.blocksPerRegionTask },
                {
                    // A fresh policy is built from the current flags every time the coordinator
                    // asks for one.
                    EntityPreservationPolicy(
                        settings.preserveTamedEntities,
                        settings.preserveNamedEntities,
                        settings.preserveArtificialEntities,
                    )
                },
            )
        val api = TerraRenewApiImpl(coordinator)
        TerraRenewProvider.install(api)
        // The same instance is reachable both through the static provider and through Bukkit's
        // services manager.
        server.servicesManager.register(TerraRenewApi::class.java, api, this, ServicePriority.Normal)
        val command = TerraRenewCommand(messages, { settings }, coordinator, repository, scheduler, ::reloadPluginConfiguration)
        // getCommand yields null when plugin.yml lacks the command, and error then throws so
        // enabling fails.
        getCommand("terrarenew")?.apply {
            setExecutor(command)
            tabCompleter = command
        } ?: error("The terrarenew command is missing from plugin.yml")
        server.pluginManager.registerEvents(ChunkActivityListener(repository, scheduler, templates, { settings.inactivityPeriod }), this)
        server.pluginManager.registerEvents(ProtectionProviderLifecycleListener(coordinator), this)
        automaticScheduler = AutomaticRenewalScheduler(scheduler, repository, coordinator, { settings }, logger)
        automaticScheduler.start()
        logger.info("TerraRenew v${pluginMeta.version} enabled for Minecraft ${server.minecraftVersion} using $profile")
    }

    private fun reloadPluginConfiguration() {
        reloadConfig()
        messages.reload()
        settings = TerraRenewSettings.from(config)
        if (::automaticScheduler.isInitialized) automaticScheduler.restart()
    }

    override fun onDisable() {
        TerraRenewProvider.clear()
        if (::automaticScheduler.isInitialized) automaticScheduler.stop()
        if (::templates.isInitialized) {
            // Each entry close returns is logged as a template world that could not be removed.
            templates.close().forEach { logger.warning("Could not remove ephemeral template world: $it") }
        }
        if (::repository.isInitialized) repository.close()
    }
}
