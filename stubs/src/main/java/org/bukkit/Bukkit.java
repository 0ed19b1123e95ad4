// Part of the stand-in for the Paper server API: a static facade over the one running server.
package org.bukkit;

import java.io.File;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Each call replaces the server, while Bukkit refuses to set it a second time.
     */
    public static void setServer(Server value) {
        server = value;
    }

    public static Server getServer() {
        return server;
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static boolean unloadWorld(World world, boolean save) {
        return server.unloadWorld(world, save);
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static BlockData createBlockData(String data) {
        return BlockData.parse(data);
    }
}
