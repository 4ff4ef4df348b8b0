package org.bukkit.plugin;

/** Stand-in for Bukkit's Plugin: a plug-in the server has loaded, known by its name. */
public interface Plugin {
    String getName();
}
