package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

/** Stand-in for Bukkit's static entry point: every call goes to the server the host has set. */
public final class Bukkit {

    private static Server server;

    private Bukkit() { }

    public static void setServer(Server s) { server = s; }
    public static Server getServer()       { return server; }

    public static PluginManager getPluginManager()                 { return server.getPluginManager(); }
    public static Player getPlayer(UUID uuid)                      { return server.getPlayer(uuid); }
    public static OfflinePlayer getOfflinePlayer(String name)      { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid)        { return server.getOfflinePlayer(uuid); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
