package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's Player: an online player who gets messages and chest screens. */
public interface Player extends OfflinePlayer, CommandSender, HumanEntity {
    void openInventory(Inventory inventory);
    void closeInventory();
}
