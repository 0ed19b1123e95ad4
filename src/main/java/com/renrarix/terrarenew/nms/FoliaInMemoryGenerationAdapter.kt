/*
 * Generates chunks and structures of a source world in memory by driving the server's own
 * generation steps through reflection, and restores saved block entities and entities into a live
 * world. generateChunk and generateStructure create a GeneratorSession on the region thread that
 * owns the start chunk, then run that session's generate on an async pool thread. generate wraps
 * each coordinate in a generated holder subclass backed by a ProtoChunk and advances the target
 * chunk and its eight neighbours to FEATURES, pulling in dependencies recursively. It then spawns
 * the original mobs and copies blocks, biomes, block entities and entity tags into snapshot data.
 * The restore methods choose their reflective call shapes from the profile.
 */
package com.renrarix.terrarenew.nms

import com.renrarix.terrarenew.renewal.ArrayGeneratedBlockView
import com.renrarix.terrarenew.renewal.GeneratedBlockEntityData
import com.renrarix.terrarenew.renewal.GeneratedChunkData
import com.renrarix.terrarenew.renewal.GeneratedEntityData
import com.renrarix.terrarenew.renewal.GeneratedStructureData
import com.renrarix.terrarenew.scheduler.SchedulerFacade
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import kotlin.math.abs
import net.bytebuddy.ByteBuddy
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.description.modifier.Visibility
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import net.bytebuddy.implementation.FieldAccessor
import net.bytebuddy.implementation.FixedValue
import net.bytebuddy.implementation.MethodCall
import net.bytebuddy.implementation.StubMethod
import net.bytebuddy.matcher.ElementMatchers
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.block.Biome
import org.bukkit.block.data.BlockData
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.util.BoundingBox

/**
 * Folia 变体：在内存中生成源世界的区块与结构，并转换为快照数据。
 *
 * 区块推进到 FEATURES 后，通过原版 ChunkGenerator.spawnOriginalMobs 补充原版生物。
 */
class FoliaInMemoryGenerationAdapter(
    override val profile: GenerationProfile,
    private val scheduler: SchedulerFacade
) : NmsRenewalAdapter {

    /**
     * Returns false when the live level has no block entity at the stored position, and does no
     * loading in that case. Otherwise it loads from a copy of the payload tag. FOLIA_NMS_1_21
     * passes the tag and the registries straight to loadWithComponents. Every other profile wraps
     * them in a ValueInput first. setChanged runs last so the loaded block entity is marked as
     * modified.
     */
    override fun restoreBlockEntity(world: World, data: GeneratedBlockEntityData): Boolean {
        val craftWorldClass = world.javaClass
        val loader = craftWorldClass.classLoader
        val serverLevel = craftWorldClass.getMethod("getHandle").invoke(world)
        val blockPosClass = Class.forName("net.minecraft.core.BlockPos", true, loader)
        val blockPos = blockPosClass.getConstructor(Int::class.java, Int::class.java, Int::class.java)
            .newInstance(data.x, data.y, data.z)
        val blockEntity = serverLevel.javaClass.getMethod("getBlockEntity", blockPosClass)
            .invoke(serverLevel, blockPos) ?: return false
        val registryAccess = serverLevel.javaClass.getMethod("registryAccess").invoke(serverLevel)
        // copy() on the tag means loading never touches the tag held in the snapshot, so the same
        // snapshot can be restored again.
        val nmsTag = data.payload.javaClass.getMethod("copy").invoke(data.payload)
        val loadMethods = blockEntity.javaClass.methods.filter { it.name == "loadWithComponents" }
        // Takes the first loadWithComponents the class exposes. The profile check below decides
        // which argument list it is called with.
        val loadMethod = loadMethods.first()
        if (profile != GenerationProfile.FOLIA_NMS_1_21) {
            val input = valueInput(loader, registryAccess, nmsTag)
            loadMethod.invoke(blockEntity, input)
        } else {
            loadMethod.invoke(blockEntity, nmsTag, registryAccess)
        }
        blockEntity.javaClass.getMethod("setChanged").invoke(blockEntity)
        return true
    }

    /**
     * Builds an entity from a copied tag, using LOAD as the spawn reason, through one of three
     * loadEntityRecursive shapes. Profiles 1_21_11 and 26 pass a ValueInput and
     * EntityProcessor.NOP. FOLIA_NMS_1_21_5 passes a ValueInput and an identity function. Every
     * other profile passes the raw tag and an identity function. A null entity returns false.
     * Otherwise the result is whatever addFreshEntity reports for the CHUNK_GEN reason.
     */
    override fun restoreEntity(world: World, data: GeneratedEntityData): Boolean {
        val craftWorldClass = world.javaClass
        val loader = craftWorldClass.classLoader
        val serverLevel = craftWorldClass.getMethod("getHandle").invoke(world)
        val entityTypeClass = Class.forName("net.minecraft.world.entity.EntityType", true, loader)
        val spawnReasonClass = Class.forName("net.minecraft.world.entity.EntitySpawnReason", true, loader)
        val spawnReason = spawnReasonClass.getField("LOAD").get(null)
        val nmsTag = data.payload.javaClass.getMethod("copy").invoke(data.payload)
        // The modern overload is picked by its first and third parameter types, because a plain
        // count of four parameters would not tell the overloads apart.
        val entity = if (usesModernEntityProcessor) {
            val valueInputClass = Class.forName("net.minecraft.world.level.storage.ValueInput", true, loader)
            val processorClass = Class.forName("net.minecraft.world.entity.EntityProcessor", true, loader)
            val nop = processorClass.getField("NOP").get(null)
            entityTypeClass.methods.first {
                it.name == "loadEntityRecursive" &&
                    it.parameterCount == 4 &&
                    it.parameterTypes[0] == valueInputClass &&
                    it.parameterTypes[2] == spawnReasonClass
            }.invoke(
                    null,
                    valueInput(
                        loader,
                        serverLevel.javaClass.getMethod("registryAccess").invoke(serverLevel),
                        nmsTag
                    ),
                    serverLevel,
                    spawnReason,
                    nop
                ) ?: return false
        } else if (profile == GenerationProfile.FOLIA_NMS_1_21_5) {
            val valueInputClass = Class.forName("net.minecraft.world.level.storage.ValueInput", true, loader)
            entityTypeClass.methods.first {
                it.name == "loadEntityRecursive" &&
                    it.parameterCount == 4 &&
                    it.parameterTypes[0] == valueInputClass
            }.invoke(
                    null,
                    valueInput(
                        loader,
                        serverLevel.javaClass.getMethod("registryAccess").invoke(serverLevel),
                        nmsTag
                    ),
                    serverLevel,
                    spawnReason,
                    Function.identity<Any>()
                ) ?: return false
        } else {
            entityTypeClass.methods.first {
                it.name == "loadEntityRecursive" &&
                    it.parameterCount == 4
            }.invoke(null, nmsTag, serverLevel, spawnReason, Function.identity<Any>()) ?: return false
        }
        val chunkGenReason = CreatureSpawnEvent.SpawnReason.CHUNK_GEN
        // The overload is chosen by its second parameter being Bukkit's SpawnReason enum class.
        // This is how the Bukkit reason reaches the server method.
        return serverLevel.javaClass.methods.first {
            it.name == "addFreshEntity" &&
                it.parameterCount == 2 &&
                it.parameterTypes[1] == chunkGenReason.javaClass
        }.invoke(serverLevel, entity, chunkGenReason) as Boolean
    }

    /**
     * Wraps a CompoundTag in a TagValueInput that uses the DISCARDING problem reporter, so read
     * problems are dropped rather than reported. The create overload is matched by its third
     * parameter being CompoundTag.
     */
    private fun valueInput(loader: ClassLoader, registryAccess: Any, tag: Any): Any {
        val reporterClass = Class.forName("net.minecraft.util.ProblemReporter", true, loader)
        val discarding = reporterClass.getField("DISCARDING").get(null)
        val tagValueInput = Class.forName("net.minecraft.world.level.storage.TagValueInput", true, loader)
        return tagValueInput.methods.first {
            it.name == "create" &&
                it.parameterCount == 3 &&
                it.parameterTypes[2].name == "net.minecraft.nbt.CompoundTag"
        }.invoke(null, discarding, registryAccess, tag)
    }

    /**
     * Same profile pair as usesPalettedContainerFactory in the session.
     */
    private val usesModernEntityProcessor: Boolean
        get() = profile == GenerationProfile.FOLIA_NMS_1_21_11 ||
            profile == GenerationProfile.FOLIA_NMS_26

    /**
     * Each call gets its own session, so two chunk requests share no holders or proto chunks.
     * supplyAsync without an executor runs generate on the common ForkJoin pool. An exception
     * thrown inside generate completes the returned future exceptionally.
     */
    override fun generateChunk(
        sourceWorld: World,
        chunkX: Int,
        chunkZ: Int
    ): CompletableFuture<GeneratedChunkData> {
        // 会话在区块所在的区域线程上创建，生成本身在内存中异步执行并返回数据
        return scheduler.region(sourceWorld, chunkX, chunkZ) {
            GeneratorSession(sourceWorld, profile)
        }.thenCompose { session ->
            CompletableFuture.supplyAsync { session.generate(chunkX, chunkZ) }
        }
    }

    override fun generateStructure(
        sourceWorld: World,
        structureKey: NamespacedKey,
        expectedBounds: BoundingBox,
        expectedPieces: List<BoundingBox>,
        startChunkX: Int,
        startChunkZ: Int
    ): CompletableFuture<GeneratedStructureData> {
        // Block bounds become chunk coordinates by floor division. For example, minX -17.0 becomes
        // -17, and floorDiv(-17, 16) gives chunk -2. maxX 31.0 gives chunk 1, so the structure
        // covers chunks -2 through 1 along x.
        val minChunkX = Math.floorDiv(expectedBounds.minX.toInt(), 16)
        val maxChunkX = Math.floorDiv(expectedBounds.maxX.toInt(), 16)
        val minChunkZ = Math.floorDiv(expectedBounds.minZ.toInt(), 16)
        val maxChunkZ = Math.floorDiv(expectedBounds.maxZ.toInt(), 16)
        // 在起始区块的区域线程上创建一个会话，再在异步任务中用它生成包围盒覆盖的所有区块。
        return scheduler.region(sourceWorld, startChunkX, startChunkZ) {
            GeneratorSession(sourceWorld, profile)
        }.thenCompose { session ->
            CompletableFuture.supplyAsync {
                // All chunks in the box go through one session in turn. Holders and proto chunks
                // made for an earlier chunk are reused, and a chunk already at FEATURES is not
                // advanced again.
                val chunkMap = buildMap<Pair<Int, Int>, GeneratedChunkData> {
                    for (cx in minChunkX..maxChunkX) {
                        for (cz in minChunkZ..maxChunkZ) {
                            put(cx to cz, session.generate(cx, cz))
                        }
                    }
                }
                GeneratedStructureData(
                    structureKey.toString(),
                    expectedBounds,
                    expectedPieces,
                    chunkMap
                )
            }
        }
    }

    /**
     * 每次生成区块/结构时独立持有一份临时状态，避免生成线程间共享可变状态。
     */
    private class GeneratorSession(private val world: World, private val profile: GenerationProfile) {
        /**
         * Holders keyed by chunk coordinates. They are created lazily by holder() and live only as
         * long as the session.
         */
        private val holders = HashMap<Pair<Int, Int>, Any>()
        /**
         * Proto chunks under the same keys, filled in the same holder() call. ensureStatus ignores
         * coordinates that have no entry here.
         */
        private val chunks = HashMap<Pair<Int, Int>, Any>()
        /**
         * The height range sizes the arrays in convert. For example, -64 to 320 gives 384 layers,
         * and 384 × 256 = 98304 entries.
         */
        private val minHeight = world.minHeight
        private val maxHeight = world.maxHeight
        /**
         * Defaults that fill the arrays before convert overwrites every slot.
         */
        private val air = Bukkit.createBlockData("minecraft:air")
        private val defaultBiome = Biome.PLAINS

        /**
         * Every server type is resolved through this loader with type().
         */
        private val loader = world.javaClass.classLoader
        private val chunkPosClass = type("net.minecraft.world.level.ChunkPos")
        private val chunkAccessClass = type("net.minecraft.world.level.chunk.ChunkAccess")
        private val generationHolderClass = type("net.minecraft.server.level.GenerationChunkHolder")
        private val protoChunkClass = type("net.minecraft.world.level.chunk.ProtoChunk")
        private val statusClass = type("net.minecraft.world.level.chunk.status.ChunkStatus")
        private val staticCacheClass = type("net.minecraft.util.StaticCache2D")

        /**
         * Level handle, registry access, chunk source, chunk map and world-gen context are read
         * once here. Every step apply and the mob spawning reuse them.
         */
        private val handle = world.javaClass.getMethod("getHandle").invoke(world)
        private val registryAccess = handle.javaClass.getMethod("registryAccess").invoke(handle)
        private val chunkSource = handle.javaClass.getMethod("getChunkSource").invoke(handle)
        private val chunkMap = chunkSource.javaClass.getField("chunkMap").get(chunkSource)
        private val context = chunkMap.javaClass.getField("worldGenContext").get(chunkMap)
        /**
         * The generation pyramid supplies the ChunkStep for each target status.
         */
        private val pyramid = type("net.minecraft.world.level.chunk.status.ChunkPyramid")
            .getField("GENERATION_PYRAMID").get(null)
        @Suppress("UNCHECKED_CAST")
        private val statuses = statusClass.getMethod("getStatusList").invoke(null) as List<Any>
        private val featureStatus = statusClass.getField("FEATURES").get(null)
        private val spawnStatus = statusClass.getField("SPAWN").get(null)
        /**
         * Radius is the accumulated dependency radius of the step to FEATURES. createCache adds
         * FEATURE_PRODUCER_RADIUS to it, so every chunk reached while advancing the 3×3 block lies
         * inside the cache.
         */
        private val targetStep = pyramid.javaClass.getMethod("getStepTo", statusClass)
            .invoke(pyramid, featureStatus)
        private val radius = targetStep.javaClass.getMethod("accumulatedDependencies")
            .invoke(targetStep)
            .let { it.javaClass.getMethod("getRadius").invoke(it) } as Int
        /**
         * The holder subclass is built at most once per holder class and shared by all sessions
         * through the companion map.
         */
        private val holderType = holderTypes.computeIfAbsent(generationHolderClass) { createHolderType() }

        /**
         * 将区块及其相邻区块推进到 FEATURES，补充原版生物后转换为快照数据。
         */
        fun generate(chunkX: Int, chunkZ: Int): GeneratedChunkData {
            // The cache is centred on the target chunk. Radius 1 means the loop advances a 3×3
            // block of chunks, so features placed while decorating a neighbour can reach this
            // chunk before it is read.
            val cache = createCache(chunkX, chunkZ, FEATURE_PRODUCER_RADIUS)
            for (cx in chunkX - FEATURE_PRODUCER_RADIUS..chunkX + FEATURE_PRODUCER_RADIUS) {
                for (cz in chunkZ - FEATURE_PRODUCER_RADIUS..chunkZ + FEATURE_PRODUCER_RADIUS) {
                    ensureStatus(cx, cz, statuses.indexOf(featureStatus), cache)
                }
            }
            // getValue throws if no proto chunk was recorded for the centre coordinates.
            val chunk = chunks.getValue(chunkX to chunkZ)
            // Mobs are spawned before convert, so whatever this adds to the chunk is part of the
            // snapshot.
            generateOriginalMobs(chunk, cache)
            return convert(chunkX, chunkZ, chunk)
        }

        /**
         * Builds a WorldGenRegion from the SPAWN step and the shared cache around this chunk, then
         * asks the context's chunk generator to spawn the original mobs into it. The constructor
         * and methods are picked by parameter count, because only their arity is fixed here.
         */
        private fun generateOriginalMobs(chunk: Any, cache: Any) {
            val spawnStep = pyramid.javaClass
                .getMethod("getStepTo", statusClass)
                .invoke(pyramid, spawnStatus)
            val worldGenRegionClass = type("net.minecraft.server.level.WorldGenRegion")
            val region = worldGenRegionClass.constructors
                .first { it.parameterCount == 4 }
                .newInstance(handle, cache, spawnStep, chunk)
            val chunkGenerator = context.javaClass.methods
                .first { it.name == "generator" && it.parameterCount == 0 }
                .invoke(context)
            chunkGenerator.javaClass.methods
                .first { it.name == "spawnOriginalMobs" && it.parameterCount == 1 }
                .invoke(chunkGenerator, region)
        }

        /**
         * A dynamic proxy implements StaticCache2D.Initializer. Its get(x, z) is served by
         * holder(), and any other interface method returns null. The cache spans centre ± (radius
         * + producerRadius).
         */
        private fun createCache(centerX: Int, centerZ: Int, producerRadius: Int): Any {
            val initializerClass = type("net.minecraft.util.StaticCache2D\$Initializer")
            val initializer = Proxy.newProxyInstance(
                loader,
                arrayOf(initializerClass)
            ) { _, method, args ->
                if (method.name == "get") holder(args[0] as Int, args[1] as Int) else null
            }
            return staticCacheClass.getMethod(
                "create",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                initializerClass
            ).invoke(null, centerX, centerZ, radius + producerRadius, initializer)
        }

        /**
         * getOrPut builds each coordinate's chunk position, proto chunk and holder once per
         * session. It records the proto chunk in chunks and stores it in the holder's generated
         * terrarenewChunk field, which backs the holder's chunk and status getters.
         */
        private fun holder(x: Int, z: Int): Any = holders.getOrPut(x to z) {
            val chunkPos = chunkPosClass.getConstructor(Int::class.java, Int::class.java)
                .newInstance(x, z)
            val protoChunk = createProtoChunk(chunkPos)
            chunks[x to z] = protoChunk
            val generationHolder = holderType.getConstructor(chunkPosClass)
                .newInstance(chunkPos)
            holderType.getField("terrarenewChunk")
                .set(generationHolder, protoChunk)
            generationHolder
        }

        /**
         * Builds a blank ProtoChunk with UpgradeData.EMPTY and the level handle. The fourth
         * argument is either a PalettedContainerFactory or the biome registry, depending on the
         * profile. The constructor is chosen as the one with five parameters.
         */
        private fun createProtoChunk(chunkPos: Any): Any {
            val upgradeData = type("net.minecraft.world.level.chunk.UpgradeData")
                .getField("EMPTY")
                .get(null)
            val biomeRegistryArgument = if (usesPalettedContainerFactory) {
                // 优先使用 PalettedContainerFactory 作为构造参数，取不到时退回 biome registry。
                runCatching {
                    val factoryClass = type("net.minecraft.world.level.chunk.PalettedContainerFactory")
                    factoryClass.methods.first {
                        it.name == "create" && Modifier.isStatic(it.modifiers)
                    }.invoke(null, registryAccess)
                }.getOrElse {
                    biomeRegistry()
                }
            } else {
                biomeRegistry()
            }
            val protoChunkConstructor = protoChunkClass.constructors.first { it.parameterCount == 5 }
            return protoChunkConstructor.newInstance(
                chunkPos,
                upgradeData,
                handle,
                biomeRegistryArgument,
                null
            )
        }

        /**
         * Looks up the BIOME registry. The overload is matched by its return type, Registry, among
         * the single-argument lookupOrThrow methods.
         */
        private fun biomeRegistry(): Any {
            val registriesClass = type("net.minecraft.core.registries.Registries")
            val biomeRegistryKey = registriesClass.getField("BIOME").get(null)
            return registryAccess.javaClass.methods
                .first { it.name == "lookupOrThrow" && it.parameterCount == 1 && it.returnType.name == "net.minecraft.core.Registry" }
                .invoke(registryAccess, biomeRegistryKey)
        }

        @Suppress("UNCHECKED_CAST")
        private fun ensureStatus(x: Int, z: Int, targetIndex: Int, cache: Any) {
            val chunk = chunks[x to z] ?: return
            var currentIndex = statuses.indexOf(
                protoChunkClass.getMethod("getPersistedStatus").invoke(chunk)
            )
            while (currentIndex < targetIndex) {
                val nextIndex = currentIndex + 1
                val status = statuses[nextIndex]
                val step = pyramid.javaClass.getMethod("getStepTo", statusClass).invoke(pyramid, status)
                val dependencies = step.javaClass.getMethod("directDependencies").invoke(step)
                dependencies.javaClass.getMethod("asList")
                    .invoke(dependencies)
                    .let { it as List<Any> }
                    .forEachIndexed { dependencyRadius, dependencyStatus ->
                        val dependencyIndex = statuses.indexOf(dependencyStatus)
                        if (dependencyRadius != 0) {
                            for (px in -dependencyRadius..dependencyRadius) {
                                for (pz in -dependencyRadius..dependencyRadius) {
                                    if (Math.max(abs(px), abs(pz)) == dependencyRadius &&
                                        (staticCacheClass.getMethod("contains", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                            .invoke(cache, x + px, z + pz) == true)
                                    ) {
                                        ensureStatus(x + px, z + pz, dependencyIndex, cache)
                                    }
                                }
                            }
                        }
                    }
                val future = step.javaClass.getMethod(
                    "apply",
                    context.javaClass,
                    staticCacheClass,
                    chunkAccessClass
                ).invoke(step, context, cache, chunk) as CompletableFuture<Any>
                // join() makes each step finish before the next starts. A failing step surfaces
                // here as a CompletionException.
                future.join()
                currentIndex = nextIndex
            }
        }

        private fun convert(chunkX: Int, chunkZ: Int, chunk: Any): GeneratedChunkData {
            // Slot index is (y - minHeight) × 256 + z × 16 + x. For example, with minHeight -64,
            // the position y = -63, z = 2, x = 3 lands at 256 + 32 + 3 = 291.
            val blocks = Array(256 * (maxHeight - minHeight)) { air }
            val biomes = Array(256 * (maxHeight - minHeight)) { defaultBiome }
            val nmsGetBlockState = protoChunkClass.getMethod("getBlockState", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            val nmsGetBiome = protoChunkClass.getMethod("getNoiseBiome", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            // 通过 CraftBlockData 将 NMS 方块状态转换为 Bukkit BlockData。
            val craftBlockData = type("org.bukkit.craftbukkit.block.data.CraftBlockData")
            // Whichever of createData or fromData the CraftBlockData class exposes is used.
            val craftDataCreate = craftBlockData.methods
                .first { it.name in setOf("createData", "fromData") && it.parameterCount == 1 }
            val craftBiome = type("org.bukkit.craftbukkit.block.CraftBiome")
            val holderToBukkit = craftBiome.methods
                .first { it.name == "minecraftHolderToBukkit" && it.parameterCount == 1 }
            // Block states are read at absolute world coordinates, chunkX × 16 + x. Biomes are
            // sampled in 4-block cells via floorDiv, so block x = -1 maps to cell -1, not 0.
            for (y in minHeight until maxHeight) {
                for (z in 0 until 16) {
                    for (x in 0 until 16) {
                        val index = (y - minHeight) * 256 + z * 16 + x
                        blocks[index] = craftDataCreate.invoke(
                            null,
                            nmsGetBlockState.invoke(chunk, chunkX * 16 + x, y, chunkZ * 16 + z)
                        ) as BlockData
                        biomes[index] = holderToBukkit.invoke(
                            null,
                            nmsGetBiome.invoke(
                                chunk,
                                Math.floorDiv(chunkX * 16 + x, 4),
                                Math.floorDiv(y, 4),
                                Math.floorDiv(chunkZ * 16 + z, 4)
                            )
                        ) as Biome
                    }
                }
            }
            return GeneratedChunkData(
                chunkX,
                chunkZ,
                ArrayGeneratedBlockView(minHeight, blocks, biomes),
                blockEntities(chunk),
                entities(chunk)
            )
        }

        /**
         * Each block entity is stored with its absolute position and the tag produced by
         * saveWithFullMetadata with the session's registries. requireNotNull throws on a null map
         * value.
         */
        private fun blockEntities(chunk: Any): List<GeneratedBlockEntityData> {
            val map = protoChunkClass.getMethod("getBlockEntities").invoke(chunk) as Map<*, *>
            return map.values.map { rawBlockEntity ->
                val blockEntity = requireNotNull(rawBlockEntity)
                val blockPos = blockEntity.javaClass.getMethod("getBlockPos").invoke(blockEntity)
                val x = blockPos.javaClass.getMethod("getX").invoke(blockPos) as Int
                val y = blockPos.javaClass.getMethod("getY").invoke(blockPos) as Int
                val z = blockPos.javaClass.getMethod("getZ").invoke(blockPos) as Int
                val tag = blockEntity.javaClass.methods
                    .first { it.name == "saveWithFullMetadata" && it.parameterCount == 1 && it.returnType.name == "net.minecraft.nbt.CompoundTag" }
                    .invoke(blockEntity, registryAccess)
                GeneratedBlockEntityData(x, y, z, tag)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun entities(chunk: Any): List<GeneratedEntityData> {
            val entities = protoChunkClass.getMethod("getEntities").invoke(chunk) as List<Any?>
            return entities.map { tag ->
                val nmsTag = requireNotNull(tag)
                val posList = if (profile != GenerationProfile.FOLIA_NMS_1_21) {
                    nmsTag.javaClass.getMethod("getListOrEmpty", String::class.java).invoke(nmsTag, "Pos")
                } else {
                    nmsTag.javaClass.getMethod("getList", String::class.java, Int::class.javaPrimitiveType)
                        .invoke(nmsTag, "Pos", 6)
                }
                val rotationList = if (profile != GenerationProfile.FOLIA_NMS_1_21) {
                    nmsTag.javaClass.getMethod("getListOrEmpty", String::class.java).invoke(nmsTag, "Rotation")
                } else {
                    nmsTag.javaClass.getMethod("getList", String::class.java, Int::class.javaPrimitiveType)
                        .invoke(nmsTag, "Rotation", 5)
                }
                GeneratedEntityData(
                    nmsTag,
                    doubleAt(posList, 0),
                    doubleAt(posList, 1),
                    doubleAt(posList, 2),
                    floatAt(rotationList, 0),
                    floatAt(rotationList, 1)
                )
            }
        }

        /**
         * terrarenewChunk is public so that holder() can assign it reflectively after constructing
         * each instance.
         */
        @Suppress("UNCHECKED_CAST")
        private fun createHolderType(): Class<*> {
            // The subclass serves the in-memory proto chunk through all chunk getters, delegates
            // status queries to the proto chunk's getPersistedStatus, reports a fixed 33 for ticket
            // and queue level, and turns every remaining abstract method into a no-op.
            val subclassBuilder = ByteBuddy()
                .subclass(generationHolderClass as Class<Any>)
                .defineField("terrarenewChunk", chunkAccessClass, Visibility.PUBLIC)
                .method(
                    ElementMatchers.named<MethodDescription>("getChunkIfPresentUnchecked")
                        .or(ElementMatchers.named("getChunkIfPresent"))
                        .or(ElementMatchers.named("getLatestChunk"))
                )
                .intercept(FieldAccessor.ofField("terrarenewChunk"))
                .method(
                    ElementMatchers.named<MethodDescription>("getPersistedStatus")
                        .or(ElementMatchers.named("getLatestStatus"))
                )
                // A direct call names only server types; the server's loader can't see plug-in
                // classes.
                .intercept(MethodCall.invoke(chunkAccessClass.getMethod("getPersistedStatus")).onField("terrarenewChunk"))
                .method(
                    ElementMatchers.named<MethodDescription>("getTicketLevel")
                        .or(ElementMatchers.named("getQueueLevel"))
                )
                .intercept(FixedValue.value(33))
                .method(ElementMatchers.isAbstract())
                .intercept(StubMethod.INSTANCE)
            // INJECTION defines the class inside the server's class loader so it can extend and
            // see the server types; it is defined once and shared by every later session.
            return subclassBuilder.make().load(loader, ClassLoadingStrategy.Default.INJECTION).loaded
        }

        /**
         * Loads and initialises the named class through the server's loader.
         */
        private fun type(name: String): Class<*> = Class.forName(name, true, loader)

        private companion object {
            // A value of 1 yields the 3×3 block of chunks that generate advances to FEATURES.
            const val FEATURE_PRODUCER_RADIUS = 1
            // Shared by every session across generation threads. computeIfAbsent keeps each holder
            // class defined at most once.
            val holderTypes = ConcurrentHashMap<Class<*>, Class<*>>()
        }

        private val usesPalettedContainerFactory: Boolean
            get() = profile == GenerationProfile.FOLIA_NMS_1_21_11 ||
                profile == GenerationProfile.FOLIA_NMS_26

        /**
         * Profiles other than FOLIA_NMS_1_21 use getDoubleOr, so a missing entry reads as 0.0.
         * FOLIA_NMS_1_21 uses getDouble(index).
         */
        private fun doubleAt(list: Any, index: Int): Double {
            return if (profile != GenerationProfile.FOLIA_NMS_1_21) {
                list.javaClass.getMethod(
                    "getDoubleOr",
                    Int::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType
                ).invoke(list, index, 0.0) as Double
            } else {
                list.javaClass.getMethod("getDouble", Int::class.javaPrimitiveType)
                    .invoke(list, index) as Double
            }
        }

        /**
         * Same profile split as doubleAt. getFloatOr falls back to 0 for a missing entry.
         */
        private fun floatAt(list: Any, index: Int): Float {
            return if (profile != GenerationProfile.FOLIA_NMS_1_21) {
                list.javaClass.getMethod(
                    "getFloatOr",
                    Int::class.javaPrimitiveType,
                    Float::class.javaPrimitiveType
                ).invoke(list, index, 0F) as Float
            } else {
                list.javaClass.getMethod("getFloat", Int::class.javaPrimitiveType)
                    .invoke(list, index) as Float
            }
        }
    }
}
