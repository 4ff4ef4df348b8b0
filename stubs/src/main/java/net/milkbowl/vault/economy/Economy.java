package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Stand-in for Vault's Economy service: each player's wallet. */
public interface Economy {
    boolean has(OfflinePlayer player, double amount);
    double getBalance(OfflinePlayer player);
    void depositPlayer(OfflinePlayer player, double amount);
    void withdrawPlayer(OfflinePlayer player, double amount);
}
