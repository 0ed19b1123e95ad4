// Part of the stand-in for the Paper server API: the server console, which holds every permission.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Messages are kept as plain text and printed to standard output, not the server log.
 */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[to CONSOLE] " + text);
    }

    @Override
    public List<String> getReceivedMessages() {
        return List.copyOf(received);
    }
}
