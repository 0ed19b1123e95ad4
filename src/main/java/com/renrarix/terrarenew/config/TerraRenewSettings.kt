/*
 * Reads the plugin configuration into an immutable settings value and supplies a default for each
 * absent path. Duration strings pass through DurationParser, and the missed-run policy passes
 * through MissedRunPolicy.parse. A malformed policy therefore throws IllegalArgumentException
 * instead of falling back to DELAYED_ONCE.
 */
package com.renrarix.terrarenew.config

import com.renrarix.terrarenew.core.DurationParser

import java.time.Duration

import org.bukkit.configuration.file.FileConfiguration

/** Typed configuration; invalid values throw while parsing and numeric limits are clamped. */
data class TerraRenewSettings(
    val inactivityPeriod: Duration,
    val confirmationWindow: Duration,
    val checkInterval: Duration,
    val missedRunPolicy: MissedRunPolicy,
    val startupDelay: Duration,
    val playerRetryDelay: Duration,
    val blocksPerRegionTask: Int,
    val templateWorldPrefix: String,
    val preserveTamedEntities: Boolean,
    val preserveNamedEntities: Boolean,
    val preserveArtificialEntities: Boolean,
    val maxAutomaticRenewalsPerCheck: Int
) {
    companion object {
        fun from(config: FileConfiguration): TerraRenewSettings {
            // Local helper that reads each duration key, or its given default, and parses the text
            // with DurationParser.
            fun duration(path: String, default: String) = DurationParser.parse(config.getString(path, default)!!)
            // blocksPerRegionTask is raised to at least 256, so 100 becomes 256.
            // maxAutomaticRenewalsPerCheck is held within 1..64, so 0 becomes 1 and 100 becomes
            // 64. Values inside these ranges pass unchanged.
            return TerraRenewSettings(
                inactivityPeriod = duration("inactivity-period", "90d"),
                confirmationWindow = duration("confirmation-window", "30s"),
                checkInterval = duration("scheduler.check-interval", "5m"),
                missedRunPolicy = MissedRunPolicy.parse(config.getString("scheduler.missed-run-policy", "DELAYED_ONCE")!!),
                startupDelay = duration("scheduler.startup-delay", "1m"),
                playerRetryDelay = duration("scheduler.player-retry-delay", "15m"),
                blocksPerRegionTask = config.getInt("renewal.blocks-per-region-task", 8192).coerceAtLeast(256),
                templateWorldPrefix = config.getString("template-worlds.name-prefix", "terrarenew_template_")!!,
                preserveTamedEntities = config.getBoolean("renewal.preserve.tamed-entities", true),
                preserveNamedEntities = config.getBoolean("renewal.preserve.named-entities", true),
                preserveArtificialEntities = config.getBoolean("renewal.preserve.artificial-entities", true),
                maxAutomaticRenewalsPerCheck = config.getInt("scheduler.max-renewals-per-check", 2).coerceIn(1, 64)
            )
        }
    }
}
