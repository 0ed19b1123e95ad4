// Part of the stand-in for the Paper server API: the server itself, with its one server thread
// (where global, region and entity tasks run), an async pool, worlds, plug-ins and commands.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
    /** Chunks farther than this many chunks from every player unload when a player moves. */
    public static final int VIEW_DISTANCE = 2;

    private final File worldContainer;
    private final String minecraftVersion;
    private final Logger logger;
    private final ScheduledExecutorService mainExecutor;
    private final ScheduledExecutorService asyncExecutor;
    private volatile Thread mainThread;
    /** Tasks queued or running, repeating tasks counted only while they run. */
    private final AtomicInteger pending = new AtomicInteger();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(this);
    private final RegionScheduler regionScheduler = new RegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File worldContainer, String minecraftVersion) {
        this.worldContainer = worldContainer;
        this.minecraftVersion = minecraftVersion;
        this.logger = createLogger(null);
        this.mainExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            mainThread = thread;
            return thread;
        });
        AtomicInteger workers = new AtomicInteger();
        this.asyncExecutor = Executors.newScheduledThreadPool(4, task -> {
            Thread thread = new Thread(task, "Async worker #" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        worldContainer.mkdirs();
        Bukkit.setServer(this);
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A logger printing to standard output, each line headed by the plug-in's name if one is given. */
    public Logger createLogger(String pluginName) {
        Logger created = Logger.getLogger(pluginName == null ? "Server" : pluginName);
        created.setUseParentHandlers(false);
        for (Handler old : created.getHandlers()) created.removeHandler(old);
        String prefix = pluginName == null ? "" : "[" + pluginName + "] ";
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + record.getLevel() + "]: " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * mainThread is set only when the executor first creates its thread, so before any task is
     * scheduled this is false on every thread. A real server has its main thread from startup.
     */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // --- tasks

    public void runOnMain(Runnable task, long delayMillis) {
        pending.incrementAndGet();
        mainExecutor.schedule(() -> runCounted(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs once after the delay, or at a fixed rate when the period is positive. */
    public Future<?> runAsync(Runnable task, long delayMillis, long periodMillis) {
        if (periodMillis > 0) {
            return asyncExecutor.scheduleAtFixedRate(() -> {
                pending.incrementAndGet();
                runCounted(task);
            }, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
        // A delayed task counts from when it is due, so a long delay does not hold awaitIdle.
        if (delayMillis > 0) {
            return asyncExecutor.schedule(() -> {
                pending.incrementAndGet();
                runCounted(task);
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
        pending.incrementAndGet();
        return asyncExecutor.submit(() -> runCounted(task));
    }

    private void runCounted(Runnable task) {
        try {
            task.run();
        } catch (Throwable error) {
            logger.log(Level.WARNING, "A scheduled task threw an exception", error);
        } finally {
            pending.decrementAndGet();
        }
    }

    /** Runs the supplier on the server thread: at once when called there. */
    public <T> CompletableFuture<T> supplyOnMain(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        };
        if (isPrimaryThread()) run.run();
        else runOnMain(run, 0);
        return future;
    }

    /** Runs the supplier on the server thread and waits for its value. */
    public <T> T callOnMain(Supplier<T> supplier) {
        return supplyOnMain(supplier).join();
    }

    /** Waits until no task has been queued or running for a moment, or the timeout has passed. */
    public void awaitIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            quiet = pending.get() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Disables every plug-in, last loaded first, and stops the threads. */
    public void shutdown() {
        // Worlds are neither saved nor unloaded here, unlike a real shutdown.
        pluginManager.disablePlugins();
        mainExecutor.shutdownNow();
        asyncExecutor.shutdownNow();
    }

    // --- worlds

    public File getWorldContainer() {
        return worldContainer;
    }

    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new World(this, creator));
    }

    /**
     * Names match exactly here, while CraftServer looks worlds up ignoring case.
     */
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    /** Refused while a player is in the world; its loaded chunks unload first. */
    public boolean unloadWorld(World world, boolean save) {
        if (!world.getPlayers().isEmpty() || worlds.get(world.getName()) != world) return false;
        for (Chunk chunk : world.getLoadedChunks()) world.unloadChunk(chunk.getX(), chunk.getZ());
        return worlds.remove(world.getName(), world);
    }

    // --- players

    public Player addPlayer(String name, Location location, boolean op) {
        return callOnMain(() -> {
            Player player = new Player(name, location, op);
            location.getWorld().addEntity(player);
            logger.info(name + " joined the game");
            return player;
        });
    }

    /**
     * Chunks unload here only when this is called, using the fixed VIEW_DISTANCE. A real server
     * unloads chunks by itself, at the view distance set in its configuration.
     */
    public void unloadChunksAwayFromPlayers() {
        for (World world : getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                boolean near = world.getPlayers().stream().anyMatch(player ->
                    Math.abs((player.getLocation().getBlockX() >> 4) - chunk.getX()) <= VIEW_DISTANCE
                        && Math.abs((player.getLocation().getBlockZ() >> 4) - chunk.getZ()) <= VIEW_DISTANCE);
                if (!near) world.unloadChunk(chunk.getX(), chunk.getZ());
            }
        }
    }

    // --- commands

    public void registerCommand(String label, PluginCommand command) {
        // A label already taken keeps its first command, and only bare labels are stored. Bukkit
        // also registers each command under a plug-in-prefixed name and its aliases.
        commands.putIfAbsent(label.toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a typed line, without its slash, as the sender; on the server thread. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return callOnMain(() -> {
            String[] words = commandLine.trim().split("\\s+");
            PluginCommand command = commands.get(words[0].toLowerCase());
            if (command == null) {
                sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
                return false;
            }
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        });
    }

    /** The completions for a partly typed line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String buffer) {
        return callOnMain(() -> {
            String[] words = buffer.stripLeading().split(" ", -1);
            PluginCommand command = commands.get(words[0].toLowerCase());
            if (words.length == 1) {
                return commands.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase())).sorted().toList();
            }
            if (command == null) return List.of();
            return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        });
    }
}
