package org.bukkit.entity;

/** Stand-in for Bukkit's HumanEntity: whoever clicks in a chest screen. */
public interface HumanEntity {
}
