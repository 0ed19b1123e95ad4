// Part of the stand-in for the Paper server API: a sender is an Adventure audience whose messages
// are printed as plain text with its name, and kept for the host to read.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    List<String> getReceivedMessages();
}
