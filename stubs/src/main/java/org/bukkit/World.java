// Part of the stand-in for the Paper server API: a world generated from its seed alone, whose
// chunks load when used and unload on request or when no player is near.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

/**
 * Keeps every generated chunk in memory keyed by its coordinates, tracks which are loaded, and
 * spawns the generator's animals when a chunk is first made; nothing but uid.dat is read from or
 * written to disk.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final WorldCreator creator;
    private final File folder;
    private final UUID uid;
    private final TerrainGenerator terrain;
    /** Every chunk generated so far, loaded or not, so edits outlive an unload. */
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private volatile boolean autoSave = true;

    World(Server server, WorldCreator creator) {
        this.server = server;
        this.creator = creator;
        this.folder = new File(server.getWorldContainer(), creator.name());
        this.terrain = new TerrainGenerator(creator.seed(), creator.generateStructures());
        // The UUID is kept in the world folder, as a real server does, so it survives a restart.
        try {
            Files.createDirectories(folder.toPath());
            File uidFile = new File(folder, "uid.dat");
            if (uidFile.isFile()) {
                uid = UUID.fromString(Files.readString(uidFile.toPath()).trim());
            } else {
                uid = UUID.randomUUID();
                Files.writeString(uidFile.toPath(), uid.toString());
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not prepare the folder of world " + creator.name(), error);
        }
    }

    public String getName() {
        return creator.name();
    }

    public UUID getUID() {
        return uid;
    }

    public long getSeed() {
        return creator.seed();
    }

    public Environment getEnvironment() {
        return creator.environment();
    }

    public WorldType getWorldType() {
        return creator.type();
    }

    public ChunkGenerator getGenerator() {
        return creator.generator();
    }

    public BiomeProvider getBiomeProvider() {
        return creator.biomeProvider();
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        return Chunk.MIN_Y;
    }

    public int getMaxHeight() {
        return Chunk.MIN_Y + Chunk.HEIGHT;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    public synchronized <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    /** Loads the chunk, generating it from the seed the first time it is used. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk;
        synchronized (this) {
            long key = key(x, z);
            loaded.add(key);
            chunk = chunks.get(key);
            if (chunk != null) return chunk;
            chunk = new Chunk(this, x, z, terrain.structuresMeeting(x, z));
            terrain.generate(chunk);
            chunks.put(key, chunk);
        }
        for (TerrainGenerator.Animal animal : terrain.animals(chunk)) {
            spawnEntity(new Location(this, animal.x(), animal.y(), animal.z()), animal.type(), CreatureSpawnEvent.SpawnReason.CHUNK_GEN);
        }
        return chunk;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent) {
        // The generate and urgent flags are ignored, so a missing chunk is always generated,
        // whereas Paper completes with null when generate is false and the chunk does not exist.
        return server.supplyOnMain(() -> getChunkAt(x, z));
    }

    public synchronized boolean isChunkLoaded(int x, int z) {
        return loaded.contains(key(x, z));
    }

    public synchronized List<Chunk> getLoadedChunks() {
        return loaded.stream().map(chunks::get).toList();
    }

    /** Unloads a loaded chunk, firing ChunkUnloadEvent; false when it was not loaded. */
    public boolean unloadChunk(int x, int z) {
        Chunk chunk;
        synchronized (this) {
            if (!loaded.remove(key(x, z))) return false;
            chunk = chunks.get(key(x, z));
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Biome getBiome(int x, int y, int z) {
        return getChunkAt(x >> 4, z >> 4).biome(x & 15, y, z & 15);
    }

    public void setBiome(int x, int y, int z, Biome biome) {
        getChunkAt(x >> 4, z >> 4).setBiome(x & 15, y, z & 15, biome);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity entity = type == EntityType.WOLF ? new Wolf(location, reason) : new Entity(type, location, reason);
        addEntity(entity);
        return entity;
    }

    /** Puts an entity made elsewhere (a player, a snapshot's copy) into this world. */
    public void addEntity(Entity entity) {
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    Server getServer() {
        return server;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
