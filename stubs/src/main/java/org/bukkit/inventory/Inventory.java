package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Stand-in for Bukkit's Inventory: a chest screen's slots, its holder and its title. */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        // Any size is taken here, while Bukkit's createInventory wants a multiple of 9, at most
        // 54.
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize()                          { return items.length; }
    public ItemStack getItem(int slot)            { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public InventoryHolder getHolder()            { return holder; }
    public Component title()                      { return title; }
}
