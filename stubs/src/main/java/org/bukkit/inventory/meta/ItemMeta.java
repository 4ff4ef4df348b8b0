package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's ItemMeta: an item's display name and lore as Adventure components. */
public class ItemMeta {

    private Component displayName;
    private List<Component> lore = List.of();

    public void displayName(Component name)  { this.displayName = name; }
    public Component displayName()           { return displayName; }
    public void lore(List<Component> lore)   { this.lore = lore; }
    public List<Component> lore()            { return lore; }
}
