/*
 * Handles /bank for players only, gated by the bank.use permission. With no arguments, it opens
 * the platform-appropriate bank UI. Otherwise the first argument selects a subcommand by its
 * English name, Japanese name or short alias. Amount arguments are parsed as doubles and passed to
 * the matching BankGUI do* method; when the amount is omitted, the related selection menu opens
 * instead. Tab completion suggests English subcommand names for the first argument only.
 */
package com.example.bank.command;

import com.example.bank.BankPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BankCommand implements CommandExecutor, TabCompleter {

    private final BankPlugin plugin;
    public BankCommand(BankPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The console gets a plain reply; returning true stops Bukkit from printing the usage
        // text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cプレイヤーのみ使用可能です。");
            return true;
        }
        // bank.use gates every subcommand, while transfer and loan also check their own
        // permissions below.
        if (!player.hasPermission("bank.use")) {
            player.sendMessage(plugin.prefix() + "§c権限がありません。");
            return true;
        }

        if (args.length == 0) {
            plugin.openBank(player);
            return true;
        }

        // Lower-casing makes the English names case-insensitive, e.g. "DEP 100" deposits 100; it
        // has no effect on the Japanese aliases.
        switch (args[0].toLowerCase()) {
            case "deposit", "預金", "dep" -> {
                if (args.length < 2) { plugin.getBankGUI().openDepositSelect(player); return true; }
                // Double.parseDouble also accepts forms such as "1e3", which becomes 1000.
                try { plugin.getBankGUI().doDeposit(player, Double.parseDouble(args[1])); }
                catch (NumberFormatException e) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); }
            }
            case "withdraw", "引出", "wd" -> {
                if (args.length < 2) { plugin.getBankGUI().openWithdrawSelect(player); return true; }
                try { plugin.getBankGUI().doWithdraw(player, Double.parseDouble(args[1])); }
                catch (NumberFormatException e) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); }
            }
            case "transfer", "送金", "send" -> {
                if (!player.hasPermission("bank.transfer")) {
                    player.sendMessage(plugin.prefix() + "§c権限がありません。"); return true;
                }
                // Unlike deposit or withdraw, transfer has no menu fallback; both a player name
                // and an amount are required.
                if (args.length < 3) {
                    player.sendMessage(plugin.prefix() + "§c使い方: /bank transfer <プレイヤー名> <金額>");
                    return true;
                }
                // The target name is passed through as typed, and doTransfer resolves it.
                try { plugin.getBankGUI().doTransfer(player, args[1], Double.parseDouble(args[2])); }
                catch (NumberFormatException e) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); }
            }
            case "loan", "ローン" -> {
                if (!player.hasPermission("bank.loan")) {
                    player.sendMessage(plugin.prefix() + "§c権限がありません。"); return true;
                }
                if (args.length < 2) { plugin.getBankGUI().openLoanMenu(player); return true; }
                try { plugin.getBankGUI().doLoan(player, Double.parseDouble(args[1])); }
                catch (NumberFormatException e) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); }
            }
            case "repay", "返済" -> {
                if (args.length < 2) { plugin.getBankGUI().openRepaySelect(player); return true; }
                try { plugin.getBankGUI().doRepay(player, Double.parseDouble(args[1])); }
                catch (NumberFormatException e) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); }
            }
            // History always opens at page index 0.
            case "history", "履歴" -> plugin.getBankGUI().openHistory(player, 0);
            // Prints the Vault wallet and the deposit balance, and adds a loan line only when a
            // loan exists.
            case "balance", "残高", "bal" -> {
                double bal   = plugin.getBankManager().getBalance(player.getUniqueId());
                double vault = plugin.getVaultEconomy().getBalance(player);
                player.sendMessage(plugin.prefix() + "§7所持金: §e" + String.format("%.2f", vault) + plugin.currency());
                player.sendMessage(plugin.prefix() + "§7預金残高: §b" + String.format("%.2f", bal) + plugin.currency());
                plugin.getBankManager().getLoan(player.getUniqueId()).ifPresent(loan ->
                    player.sendMessage(plugin.prefix() + "§7ローン残債: §c" + String.format("%.2f", loan.getRemaining()) + plugin.currency())
                );
            }
            case "ranking", "ランキング" -> plugin.getBankGUI().openRanking(player);
            // Unknown subcommands open the chest GUI main menu directly, without openBank's
            // Bedrock check.
            default -> plugin.getBankGUI().openMain(player);
        }
        // Every handled path returns true, so Bukkit never shows the plugin.yml usage message.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            // Filters by prefix of the lower-cased argument, e.g. "re" suggests "repay"; the
            // Japanese aliases and short forms are not offered.
            return List.of("deposit", "withdraw", "transfer", "loan", "repay", "history", "balance", "ranking").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        }
        // An empty list, unlike null, suppresses Bukkit's default online-player-name suggestions,
        // so transfer targets are not completed.
        return List.of();
    }
}
