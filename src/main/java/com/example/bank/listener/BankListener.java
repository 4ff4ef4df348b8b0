package com.example.bank.listener;

import com.example.bank.BankPlugin;
import com.example.bank.gui.BankGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes clicks on the bank's chest screens to BankGUI, and takes the next chat line of a player
 * whom BankGUI asked for an amount.
 */
public class BankListener implements Listener {

    private final BankPlugin plugin;

    public BankListener(BankPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Inventory top = e.getInventory();
        if (!(top.getHolder() instanceof BankGUI.BankHolder)) return;
        // Cancelled wherever the click lands, so no item is taken out of the screen or put in.
        e.setCancelled(true);
        // Only clicks in the top part are the screen's own tiles.
        if (e.getWhoClicked() instanceof Player player && e.getRawSlot() >= 0 && e.getRawSlot() < top.getSize()) {
            plugin.getBankGUI().handleClick(player, top, e.getRawSlot(), e.isShiftClick());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        BankGUI gui = plugin.getBankGUI();
        BankGUI.InputMode mode = gui.getInputMode(player.getUniqueId());
        if (mode == BankGUI.InputMode.NONE) return;
        e.setCancelled(true);
        String text = e.getMessage().trim();
        // Chat arrives off the main thread; the amount is handled on it.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (text.equalsIgnoreCase("cancel")) {
                gui.clearInput(player.getUniqueId());
                player.sendMessage(plugin.prefix() + "§7入力をキャンセルしました。");
                return;
            }
            double amount;
            try { amount = Double.parseDouble(text); }
            catch (NumberFormatException ex) { player.sendMessage(plugin.prefix() + "§c数値を入力してください。"); return; }
            gui.clearInput(player.getUniqueId());
            switch (mode) {
                case DEPOSIT  -> gui.doDeposit(player, amount);
                case WITHDRAW -> gui.doWithdraw(player, amount);
                case LOAN     -> gui.doLoan(player, amount);
                case REPAY    -> gui.doRepay(player, amount);
                case TRANSFER_AMOUNT_CHAT -> plugin.getBankManager().getAccount(gui.getTransferTarget(player.getUniqueId()))
                        .ifPresent(target -> gui.openTransferConfirm(player, target, amount));
                default -> { }
            }
        });
    }
}
