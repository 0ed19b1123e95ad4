// Part of the stand-in for the Paper server API: a player, who is told messages as plain text.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    public Player(String name, Location location, boolean op) {
        super(EntityType.PLAYER, location, CreatureSpawnEvent.SpawnReason.DEFAULT);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** An op holds every permission; other players hold none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    @Override
    public List<String> getReceivedMessages() {
        return List.copyOf(received);
    }

    /** Moving a player unloads the chunks that no player is near any more. */
    @Override
    public boolean teleport(Location destination) {
        boolean moved = super.teleport(destination);
        Bukkit.getServer().unloadChunksAwayFromPlayers();
        return moved;
    }

    @Override
    public EntitySnapshot createSnapshot() {
        return null;
    }

    /** A player leaves only by disconnecting, so removing one does nothing. */
    @Override
    public void remove() {
    }
}
