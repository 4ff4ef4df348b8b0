package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for Bukkit's ItemStack: an item type with its name and lore. */
public class ItemStack {

    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType()           { return type; }
    public ItemMeta getItemMeta()       { return meta; }
    public void setItemMeta(ItemMeta m) { this.meta = m; }
}
