package com.example.standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Stand-in for a player: one UUID per name, as an offline-mode server gives. What the player
 * receives is printed on the host's console.
 */
public class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private final Set<String> revoked = new HashSet<>();
    final FloodgatePlayer floodgate = new FloodgatePlayer(this::showForm);
    boolean bedrock;
    Inventory open;
    Form form;

    StandInPlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName()   { return name; }

    @Override public boolean hasPermission(String node) { return !revoked.contains(node); }

    void setPermission(String node, boolean value) {
        if (value) revoked.remove(node); else revoked.add(node);
    }

    @Override
    public void sendMessage(String message) { server.print(name + " << " + StandInServer.plain(message)); }

    @Override
    public void openInventory(Inventory inventory) {
        open = inventory;
        form = null;
        server.printScreen(this, inventory);
    }

    @Override public void closeInventory() { open = null; }

    private void showForm(Form f) {
        form = f;
        open = null;
        server.print(name + " [フォーム] " + StandInServer.plain(f.title()));
        f.lines().forEach(l -> server.print("  " + StandInServer.plain(l)));
    }
}
