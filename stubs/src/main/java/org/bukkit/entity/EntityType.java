// Part of the stand-in for the Paper server API: the entity types its worlds hold.
package org.bukkit.entity;

public enum EntityType {
    PIG,
    COW,
    SHEEP,
    WOLF,
    PLAYER
}
