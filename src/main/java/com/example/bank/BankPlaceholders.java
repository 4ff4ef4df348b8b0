/*
 * Answers PlaceholderAPI requests under the "bank" identifier by reading live values for one
 * offline player. Deposit and loan values come from the plugin's bank manager, and wallet values
 * come from the Vault economy. It formats every amount to two decimals.
 */
package com.example.bank;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI 拡張
 *
 * 提供 Placeholder:
 *   %bank_balance%       → 預金残高
 *   %bank_loan%          → ローン残高
 *   %bank_loan_status%   → 返済中 / 延滞中 / なし
 *   %bank_vault%         → Vault 所持金
 *   %bank_total%         → 預金 + 所持金
 */
public class BankPlaceholders extends PlaceholderExpansion {

    private final BankPlugin plugin;

    public BankPlaceholders(BankPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() { return "bank"; }

    @Override
    public @NotNull String getAuthor()     { return "YourName"; }

    @Override
    public @NotNull String getVersion()    { return "1.0.0"; }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads, so the plugin
     * need not re-register it.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // With no player context, "0" is returned instead of the two-decimal form used below.
        if (player == null) return "0";

        // params is the text after "bank_", e.g. %bank_loan_status% arrives as "loan_status".
        return switch (params) {
            case "balance"     -> String.format("%.2f", plugin.getBankManager().getBalance(player.getUniqueId()));
            // A player with no loan gets "0.00" rather than an empty value.
            case "loan"        -> plugin.getBankManager().getLoan(player.getUniqueId())
                                        .map(l -> String.format("%.2f", l.getRemaining()))
                                        .orElse("0.00");
            case "loan_status" -> plugin.getBankManager().getLoan(player.getUniqueId())
                                        .map(l -> l.isOverdue() ? "延滞中" : "返済中")
                                        .orElse("なし");
            case "vault"       -> String.format("%.2f", plugin.getVaultEconomy().getBalance(player));
            case "total"       -> {
                double bal   = plugin.getBankManager().getBalance(player.getUniqueId());
                double vault = plugin.getVaultEconomy().getBalance(player);
                // Example: deposit 1200.5 plus wallet 300 yields "1500.50".
                yield String.format("%.2f", bal + vault);
            }
            // Returning null tells PlaceholderAPI the name is unknown, so the placeholder text is
            // left unreplaced.
            default -> null;
        };
    }
}
