// Part of the stand-in for the Paper server API: the game rules the plug-in sets.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>();

    private GameRule() {
    }
}
