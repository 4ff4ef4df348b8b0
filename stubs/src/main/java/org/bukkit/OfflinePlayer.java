package org.bukkit;

import java.util.UUID;

/** Stand-in for Bukkit's OfflinePlayer: a player the server knows, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
