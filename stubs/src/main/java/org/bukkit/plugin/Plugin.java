// Part of the stand-in for the Paper server API.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
