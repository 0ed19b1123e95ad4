/*
 * Parses the plugin's subcommands, runs them, and offers tab completion for their first two words.
 * A chunk or structure renewal runs on the player's entity scheduler, which asks the coordinator
 * for a preview. The preview then goes through a double-confirmation gate on the sender's
 * scheduler. Only a confirmed submission calls renewChunk or renewStructure, reports the result
 * and pushes the stored schedule forward. Mark, unmark, list and info do their repository work on
 * the async scheduler and return to the sender's scheduler to send messages. The gate is the only
 * mutable state, and it is replaced on reload.
 */
package com.renrarix.terrarenew.command

import com.renrarix.terrarenew.api.RenewalCause
import com.renrarix.terrarenew.api.RenewalKind
import com.renrarix.terrarenew.api.RenewalResult
import com.renrarix.terrarenew.config.MessageService
import com.renrarix.terrarenew.config.TerraRenewSettings
import com.renrarix.terrarenew.core.ConfirmationState
import com.renrarix.terrarenew.core.DoubleConfirmationGate
import com.renrarix.terrarenew.core.DurationParser
import com.renrarix.terrarenew.renewal.RenewalCoordinator
import com.renrarix.terrarenew.scheduler.SchedulerFacade
import com.renrarix.terrarenew.storage.RenewalRepository
import com.renrarix.terrarenew.storage.StoredRenewal
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.generator.structure.GeneratedStructure

class TerraRenewCommand(
    private val messages: MessageService,
    private val settings: () -> TerraRenewSettings,
    private val coordinator: RenewalCoordinator,
    private val repository: RenewalRepository,
    private val scheduler: SchedulerFacade,
    private val reload: () -> Unit,
) : CommandExecutor, TabCompleter {
    /**
     * Kept as a var because reload swaps it for a new gate. The first gate uses the confirmation
     * window read from the settings at construction time.
     */
    private var gate = DoubleConfirmationGate(settings().confirmationWindow)

    /**
     * Always returns true, so Bukkit never prints its own usage text. Every bad input is answered
     * with a message key instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (args.isEmpty()) {
            messages.send(sender, "usage")
            return true
        }
        when (args[0].lowercase()) {
            "reload" -> if (requirePermission(sender, "reload")) {
                reload()
                // This runs after reload(), so settings() already returns the reloaded window when
                // the new gate is built. Pending confirmations held by the old gate are cleared
                // first.
                gate.clearAll()
                gate = DoubleConfirmationGate(settings().confirmationWindow)
                messages.send(sender, "reload-success")
            }
            "chunk" -> if (requirePermission(sender, "chunk")) {
                // The whole argument array, including "chunk", is joined and passed on as the
                // command line submitted to the gate. The tail after the subcommand is what gets
                // parsed.
                requirePlayer(sender)?.let { player -> scheduler.entity(player) { handleChunk(player, args.drop(1), args.joinToString(" ")) } }
            }
            "structure" -> if (requirePermission(sender, "structure")) {
                requirePlayer(sender)?.let { player -> scheduler.entity(player) { handleStructure(player, args.drop(1), args.joinToString(" ")) } }
            }
            "unmark" -> if (requirePermission(sender, "unmark")) handleUnmark(sender, args.drop(1))
            "list" -> if (requirePermission(sender, "list")) handleList(sender)
            "info" -> if (requirePermission(sender, "info")) handleInfo(sender, args.drop(1))
            else -> messages.send(sender, "usage")
        }
        return true
    }

    /**
     * For renew, the futures chain goes preview, then confirmation, then renewal. A null in the
     * chain means the submission was not yet confirmed, and the final step skips it.
     */
    private fun handleChunk(player: Player, args: List<String>, commandLine: String) {
        when (args.firstOrNull()?.lowercase()) {
            "renew" -> {
                val coordinates = parseChunkCoordinates(player, args.drop(1)) ?: return
                val (x, z) = coordinates
                val world = player.world
                coordinator.previewChunk(world, x, z, player.uniqueId)
                    .thenCompose { preview ->
                        confirmAndAnnounce(player, commandLine, preview).thenCompose { confirmed ->
                            if (!confirmed) {
                                // The pending (unconfirmed) branch completes with null rather than
                                // a result pair, so nothing is reported and no schedule is
                                // touched.
                                CompletableFuture.completedFuture(null)
                            } else {
                                coordinator.renewChunk(world, x, z, RenewalCause.COMMAND, player.uniqueId)
                                    .thenApply { result -> result to preview.targetLabel }
                            }
                        }
                    }
                    .thenAccept { completed ->
                        val (result, target) = completed ?: return@thenAccept
                        // Reporting is moved back onto the sender's scheduler. resetSchedule only
                        // reads the clock and queues async work, so it stays on the completing
                        // thread.
                        scheduler.sender(player) { reportResult(player, result, target) }
                        resetSchedule(result)
                    }
            }
            "mark" -> {
                if (!requirePermission(player, "mark")) return
                // Returning the Unit result of send ends the handler with a usage message when no
                // id is given.
                val id = args.getOrNull(1) ?: return messages.send(player, "usage")
                // Without a third argument, the mark uses the configured inactivity period as its
                // duration.
                val duration = parseDuration(player, args.getOrNull(2)) ?: return
                val chunk = player.location.chunk
                saveMark(player, StoredRenewal(id, RenewalKind.CHUNK, player.world.uid, chunk.x, chunk.z, null, Instant.now(), Instant.now().plus(duration)), duration)
            }
            else -> messages.send(player, "usage")
        }
    }

    private fun handleStructure(player: Player, args: List<String>, commandLine: String) {
        val action = args.firstOrNull()?.lowercase() ?: return messages.send(player, "usage")
        // Only structures that intersect the chunk the player stands in are candidates, for both
        // renew and mark.
        val loadedStructures = player.location.chunk.structures
        if (action == "renew") {
            val structure = selectStructure(player, loadedStructures, args.getOrNull(1)) ?: return
            val world = player.world
            coordinator.previewStructure(world, structure, player.uniqueId)
                .thenCompose { preview ->
                    confirmAndAnnounce(player, commandLine, preview).thenCompose { confirmed ->
                        if (!confirmed) {
                            CompletableFuture.completedFuture(null)
                        } else {
                            coordinator.renewStructure(world, structure, RenewalCause.COMMAND, player.uniqueId)
                                .thenApply { result -> result to preview.targetLabel }
                        }
                    }
                }
                .thenAccept { completed ->
                    val (result, target) = completed ?: return@thenAccept
                    scheduler.sender(player) { reportResult(player, result, target) }
                    resetSchedule(result)
                }
        } else if (action == "mark") {
            if (!requirePermission(player, "mark")) return
            val id = args.getOrNull(1) ?: return messages.send(player, "usage")
            // The last argument after the id counts as a duration only if DurationParser accepts
            // it. For "mark ruins village 3d", the duration is "3d" and the key is "village". For
            // "mark ruins 3d", the key is dropped because it equals the duration. For "mark ruins
            // village", no duration parses, so the inactivity period is used.
            val explicitDuration = args.drop(2).lastOrNull()?.takeIf { runCatching { DurationParser.parse(it) }.isSuccess }
            val duration = parseDuration(player, explicitDuration) ?: return
            val key = args.getOrNull(2)?.takeIf { it != explicitDuration }
            val structure = selectStructure(player, loadedStructures, key) ?: return
            // Block coordinates become chunk coordinates with floorDiv, so negative values round
            // down. A center X of -1.5 truncates to -1, and floorDiv(-1, 16) gives chunk -1,
            // whereas plain division would give 0.
            val bounds = structure.boundingBox
            saveMark(
                player,
                StoredRenewal(
                    id = id,
                    kind = RenewalKind.STRUCTURE,
                    worldId = player.world.uid,
                    chunkX = Math.floorDiv(bounds.centerX.toInt(), 16),
                    chunkZ = Math.floorDiv(bounds.centerZ.toInt(), 16),
                    structureKey = structure.structure.key.toString(),
                    lastUnloadedAt = Instant.now(),
                    dueAt = Instant.now().plus(duration),
                    minChunkX = Math.floorDiv(bounds.minX.toInt(), 16),
                    maxChunkX = Math.floorDiv(bounds.maxX.toInt(), 16),
                    minChunkZ = Math.floorDiv(bounds.minZ.toInt(), 16),
                    maxChunkZ = Math.floorDiv(bounds.maxZ.toInt(), 16),
                ),
                duration,
            )
        } else {
            messages.send(player, "usage")
        }
    }

    /**
     * With no key, the chunk must hold exactly one structure. A key matches either the full
     * namespaced key or just its path, ignoring case, so "village_plains" matches
     * "minecraft:village_plains". Two instances of the same type are listed once, and neither can
     * be picked by key.
     */
    private fun selectStructure(
        player: Player,
        structures: Collection<GeneratedStructure>,
        key: String?,
    ): GeneratedStructure? {
        val matches = if (key == null) structures.toList() else structures.filter { structure ->
            structure.structure.key.toString().equals(key, ignoreCase = true) ||
                structure.structure.key.key.equals(key, ignoreCase = true)
        }
        if (matches.isEmpty()) {
            messages.send(player, "no-structure")
            return null
        }
        if (matches.size > 1) {
            messages.send(player, "multiple-structures", mapOf("structures" to matches.map { it.structure.key.toString() }.distinct().joinToString(", ")))
            return null
        }
        return matches.single()
    }

    /**
     * The gate is given the player's id, the command line and the preview's state fingerprint.
     * PENDING warns the player and returns false; CONFIRMED returns true.
     */
    private fun confirm(
        player: Player,
        commandLine: String,
        fingerprint: String,
        playerCount: Int,
    ): Boolean = when (gate.submit(player.uniqueId, commandLine, fingerprint)) {
        ConfirmationState.CONFIRMED -> true
        ConfirmationState.PENDING -> {
            // The player-count warning appears only when the preview counts at least one player.
            if (playerCount > 0) messages.send(player, "confirmation-players", mapOf("players" to playerCount))
            messages.send(player, "confirmation-required", mapOf("seconds" to settings().confirmationWindow.seconds))
            false
        }
    }

    /**
     * The gate and message calls run on the sender's scheduler, because the preview future may
     * complete on another thread. The returned future carries the confirmation outcome into the
     * renewal step.
     */
    private fun confirmAndAnnounce(
        player: Player,
        commandLine: String,
        preview: RenewalCoordinator.RenewalPreview,
    ): CompletableFuture<Boolean> = scheduler.sender(player) {
        val confirmed = confirm(player, commandLine, preview.stateFingerprint, preview.playerCount)
        if (confirmed) {
            messages.send(player, "renewal-started", mapOf("target" to preview.targetLabel))
        }
        confirmed
    }

    /**
     * No arguments selects the player's current chunk. A single argument is a usage error.
     * Arguments past the second are ignored. A non-integer in either position sends invalid-number
     * and returns null.
     */
    private fun parseChunkCoordinates(player: Player, args: List<String>): Pair<Int, Int>? {
        if (args.isEmpty()) {
            val chunk = player.location.chunk
            return chunk.x to chunk.z
        }
        if (args.size < 2) {
            messages.send(player, "usage")
            return null
        }
        val x = args[0].toIntOrNull()
        val z = args[1].toIntOrNull()
        if (x == null || z == null) {
            messages.send(player, "invalid-number")
        }
        return if (x == null || z == null) null else x to z
    }

    /**
     * A null value falls back to the inactivity period. Only IllegalArgumentException from the
     * parser is turned into a message; any other exception propagates.
     */
    private fun parseDuration(sender: CommandSender, value: String?): Duration? = try {
        if (value == null) settings().inactivityPeriod else DurationParser.parse(value)
    } catch (_: IllegalArgumentException) {
        messages.send(sender, "invalid-duration")
        null
    }

    /**
     * The save runs off the main thread, and the "marked" reply is sent only after save returns.
     * If save throws, no reply is sent.
     */
    private fun saveMark(sender: CommandSender, renewal: StoredRenewal, duration: Duration) {
        scheduler.async {
            repository.save(renewal)
            scheduler.sender(sender) {
                messages.send(sender, "marked", mapOf("id" to renewal.id, "duration" to duration))
            }
        }
    }

    private fun handleUnmark(sender: CommandSender, args: List<String>) {
        val id = args.firstOrNull() ?: return messages.send(sender, "usage")
        scheduler.async {
            // The Boolean from delete chooses between the "unmarked" and "unknown-mark" replies.
            val deleted = repository.delete(id)
            scheduler.sender(sender) {
                if (deleted) messages.send(sender, "unmarked", mapOf("id" to id))
                else messages.send(sender, "unknown-mark", mapOf("id" to id))
            }
        }
    }

    private fun handleList(sender: CommandSender) {
        scheduler.async {
            val renewals = repository.list()
            scheduler.sender(sender) {
                // An empty repository gets a single empty-list message instead of a header with no
                // entries.
                if (renewals.isEmpty()) {
                    messages.send(sender, "empty-list")
                } else {
                    messages.send(sender, "list-header")
                    renewals.forEach { messages.send(sender, "list-entry", placeholders(it)) }
                }
            }
        }
    }

    private fun handleInfo(sender: CommandSender, args: List<String>) {
        val id = args.firstOrNull() ?: return messages.send(sender, "usage")
        scheduler.async {
            // A missing id yields null, which is answered with the same unknown-mark message that
            // unmark uses.
            val renewal = repository.find(id)
            scheduler.sender(sender) {
                if (renewal == null) messages.send(sender, "unknown-mark", mapOf("id" to id))
                else messages.send(sender, "info", placeholders(renewal))
            }
        }
    }

    /**
     * Only a successful renewal restarts the target's schedule. The new due time is now plus the
     * inactivity period read at this moment, so a seven-day period puts the next renewal a week
     * after this one.
     */
    private fun resetSchedule(result: RenewalResult) {
        if (result.status != RenewalResult.Status.SUCCESS) return
        val target = result.request.target
        val now = Instant.now()
        scheduler.async { repository.touchTarget(target, now, now.plus(settings().inactivityPeriod)) }
    }

    private fun reportResult(sender: CommandSender, result: RenewalResult, target: String) {
        when (result.status) {
            RenewalResult.Status.SUCCESS -> messages.send(sender, "renewal-success",
                mapOf("target" to target, "blocks" to result.changedBlocks, "entities" to result.restoredEntities))
            RenewalResult.Status.CANCELLED -> messages.send(sender, "renewal-cancelled")
            RenewalResult.Status.FAILED -> messages.send(sender, "renewal-failed", mapOf("reason" to result.message))
        }
    }

    /**
     * The world name is used when the server can resolve the world, and the raw world UUID
     * otherwise. Structure key and chunk bounds are not part of these placeholders.
     */
    private fun placeholders(renewal: StoredRenewal): Map<String, Any> = mapOf(
        "id" to renewal.id,
        "kind" to renewal.kind.name.lowercase(),
        "world" to (Bukkit.getWorld(renewal.worldId)?.name ?: renewal.worldId),
        "x" to renewal.chunkX,
        "z" to renewal.chunkZ,
        "last" to renewal.lastUnloadedAt,
        "due" to renewal.dueAt,
    )

    private fun requirePlayer(sender: CommandSender): Player? {
        val player = sender as? Player
        if (player == null) messages.send(sender, "player-only")
        return player
    }

    /**
     * Permission nodes take the form "terrarenew.command.<subcommand>". Marking therefore needs
     * both the chunk or structure node and the mark node.
     */
    private fun requirePermission(sender: CommandSender, subcommand: String): Boolean {
        val permission = "terrarenew.command.$subcommand"
        if (sender.hasPermission(permission)) return true
        messages.send(sender, "no-permission", mapOf("permission" to permission))
        return false
    }

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<out String>,
    ): List<String> {
        // Suggestions exist only for the first two words. Deeper positions, such as coordinates,
        // ids or durations, get an empty list.
        val values = when (args.size) {
            1 -> listOf("reload", "chunk", "structure", "unmark", "list", "info")
            2 -> when (args[0].lowercase()) {
                "chunk" -> listOf("renew", "mark")
                "structure" -> listOf("renew", "mark")
                else -> emptyList()
            }
            else -> emptyList()
        }
        // The suggestions are filtered by a lowercase prefix of the word being typed. An empty
        // word has an empty prefix, so it keeps every suggestion.
        val typed = args.lastOrNull()?.lowercase().orEmpty()
        return values.filter { it.startsWith(typed) }
    }
}
