package org.geysermc.floodgate.api;

import java.util.UUID;
import java.util.function.Function;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

/** Stand-in for Floodgate's API: finds the Bedrock players among those the host has online. */
public class FloodgateApi {

    private static FloodgateApi instance;

    private final Function<UUID, FloodgatePlayer> players;

    /** Made by the host, which looks up its online Bedrock players; null for anyone else. */
    public FloodgateApi(Function<UUID, FloodgatePlayer> players) {
        this.players = players;
        instance = this;
    }

    public static FloodgateApi getInstance() { return instance; }

    public boolean isFloodgatePlayer(UUID uuid)  { return players.apply(uuid) != null; }
    public FloodgatePlayer getPlayer(UUID uuid)  { return players.apply(uuid); }
}
