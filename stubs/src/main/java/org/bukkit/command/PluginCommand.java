// Part of the stand-in for the Paper server API: a command declared in a plugin.yml, handed to
// the executor and tab completer that the plug-in sets.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor value) {
        executor = value;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter value) {
        tabCompleter = value;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner or an unset executor gives false here, while Bukkit throws
        // CommandException for a disabled plug-in and uses the plug-in itself as the default
        // executor.
        if (!owner.isEnabled() || executor == null) return false;
        try {
            return executor.onCommand(sender, this, label, args);
        } catch (RuntimeException error) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), error);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled() || tabCompleter == null) return List.of();
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
