// Part of the stand-in for the Paper server API: loads, enables and disables plug-ins, and calls
// the event handlers they register.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, boolean ignoreCancelled) {
    }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in jar through the plugin.yml inside it. */
    public Plugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) throw new IOException("Jar " + jar + " does not contain plugin.yml");
        try (InputStream in = description.openStream()) {
            return loadPlugin(loader, in);
        }
    }

    /** Loads a plug-in whose classes and resources the loader holds, as its plugin.yml describes it. */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(ClassLoader loader, InputStream descriptionYaml) {
        Map<String, Object> description = new Yaml().load(descriptionYaml);
        // A missing name, version or main becomes the text "null" here, while Bukkit rejects such
        // a plugin.yml with InvalidDescriptionException.
        PluginMeta meta = new PluginMeta(
            String.valueOf(description.get("name")),
            String.valueOf(description.get("version")),
            String.valueOf(description.get("main"))
        );
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException("Cannot create the main class of " + meta.getName(), error);
        }
        File dataFolder = new File(new File(server.getWorldContainer(), "plugins"), meta.getName());
        plugin.init(server, meta, dataFolder, loader);
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> entry : commands.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            server.registerCommand(entry.getKey(), command);
            if (entry.getValue() instanceof Map<?, ?> properties && properties.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> server.registerCommand(String.valueOf(alias), command));
            }
        }
        plugins.add(plugin);
        return plugin;
    }

    /** Enables on the server thread; a plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        server.callOnMain(() -> {
            if (plugin.isEnabled()) return null;
            server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            // No PluginEnableEvent is fired after enabling, unlike Bukkit.
            try {
                ((JavaPlugin) plugin).setEnabled(true);
            } catch (Throwable error) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", error);
                disablePlugin(plugin);
            }
            return null;
        });
    }

    /** Calls onDisable, announces it with PluginDisableEvent and drops the plug-in's handlers and services. */
    public void disablePlugin(Plugin plugin) {
        server.callOnMain(() -> {
            JavaPlugin javaPlugin = (JavaPlugin) plugin;
            if (!javaPlugin.isEnabled()) return null;
            server.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable error) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
            }
            callEvent(new PluginDisableEvent(plugin));
            // Only handlers and services are dropped here, while Bukkit also cancels the plug-in's
            // scheduled tasks and unregisters its messaging channels.
            handlers.removeIf(handler -> handler.plugin() == plugin);
            server.getServicesManager().unregisterAll(plugin);
            return null;
        });
    }

    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** Registers each @EventHandler method that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers the listener class's own
        // non-public handlers and refuses a disabled plug-in with IllegalPluginAccessException.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.ignoreCancelled()));
        }
    }

    /** Calls every handler whose parameter takes the event; a handler that throws is logged and skipped. */
    public void callEvent(Event event) {
        // Handlers run in registration order with no priorities, and the calling thread is not
        // checked against the event's async flag as Bukkit does.
        for (Handler handler : handlers) {
            if (!handler.eventType().isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
