// The start example of the stand-in for the Paper server API (the host's part): starts a server
// with one world, loads and enables the plug-in jars of <server folder>/plugins, puts one op player
// in the world, and reads standard input. A line starting with "/" is typed by the player, any
// other at the console; a line ending in a Tab asks for completions. At the end of input the
// plug-ins are disabled and the server stops.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Main {
    /** The example world's seed, so that its terrain and structures stay where the README says. */
    public static final long SEED = 20260801L;
    private static final long IDLE_TIMEOUT_MILLIS = 300_000;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        String version = args.length > 1 ? args[1] : "1.21.4";
        Server server = new Server(folder, version);
        server.getLogger().info("Starting the stand-in server for Minecraft " + version + " in " + folder);
        World world = server.createWorld(new WorldCreator("world").seed(SEED));
        List<Plugin> plugins = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                plugins.add(server.getPluginManager().loadPlugin(jar));
            } catch (Exception error) {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar, error);
            }
        }
        plugins.forEach(server.getPluginManager()::enablePlugin);
        Player player = server.addPlayer("Steve", server.callOnMain(() -> standingPlace(world, 0, 0)), true);
        server.awaitIdle(IDLE_TIMEOUT_MILLIS);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            boolean typedByPlayer = line.startsWith("/");
            CommandSender sender = typedByPlayer ? player : server.getConsoleSender();
            String text = typedByPlayer ? line.substring(1) : line;
            if (text.endsWith("\t")) {
                List<String> completions = server.tabComplete(sender, text.substring(0, text.length() - 1));
                System.out.println("[completions for " + sender.getName() + "] " + String.join(", ", completions));
                continue;
            }
            server.getLogger().info(sender.getName() + " issued server command: /" + text.trim());
            String[] words = text.trim().split("\\s+");
            if (!server.callOnMain(() -> serverCommand(sender, player, words))) server.dispatchCommand(sender, text);
            server.awaitIdle(IDLE_TIMEOUT_MILLIS);
        }
        server.getLogger().info("End of input: stopping the server");
        server.shutdown();
    }

    /** The server's own tp and setblock; false for any other command. */
    private static boolean serverCommand(CommandSender sender, Player player, String[] words) {
        boolean teleport = words[0].equalsIgnoreCase("tp") && words.length == 4;
        boolean setBlock = words[0].equalsIgnoreCase("setblock") && words.length == 5;
        if (!teleport && !setBlock) return false;
        Player target = sender instanceof Player typing ? typing : player;
        try {
            double[] position = Arrays.stream(words, 1, 4).mapToDouble(Double::parseDouble).toArray();
            if (teleport) {
                target.teleport(new Location(target.getWorld(), position[0], position[1], position[2]));
                sender.sendMessage(Component.text("Teleported " + target.getName() + " to " + words[1] + ", " + words[2] + ", " + words[3]));
            } else {
                target.getWorld().getBlockAt((int) Math.floor(position[0]), (int) Math.floor(position[1]), (int) Math.floor(position[2]))
                    .setBlockData(Bukkit.createBlockData(words[4]));
                sender.sendMessage(Component.text("Changed the block at " + words[1] + ", " + words[2] + ", " + words[3]));
            }
        } catch (IllegalArgumentException error) {
            sender.sendMessage(Component.text("Incorrect argument for command: " + error.getMessage()));
        }
        return true;
    }

    /** The place just above the highest block of a column. */
    static Location standingPlace(World world, int x, int z) {
        int y = world.getMaxHeight() - 1;
        while (y > world.getMinHeight() && world.getBlockAt(x, y, z).getBlockData().getMaterialKey().equals("minecraft:air")) y--;
        return new Location(world, x + 0.5, y + 1, z + 0.5);
    }
}
