// Part of the stand-in for the Paper server API.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();

    void setTamed(boolean tamed);
}
