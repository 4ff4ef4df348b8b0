package com.example.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

/** Stand-in for an economy plug-in behind Vault: each player's wallet, kept in memory. */
public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> wallets = new ConcurrentHashMap<>();

    public void set(UUID uuid, double amount) { wallets.put(uuid, amount); }

    @Override public double getBalance(OfflinePlayer p)           { return wallets.getOrDefault(p.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer p, double amount)  { return getBalance(p) >= amount; }
    @Override public void depositPlayer(OfflinePlayer p, double amount)  { wallets.merge(p.getUniqueId(), amount, Double::sum); }
    @Override public void withdrawPlayer(OfflinePlayer p, double amount) { wallets.merge(p.getUniqueId(), -amount, Double::sum); }
}
