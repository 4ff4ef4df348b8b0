package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for Bukkit's InventoryClickEvent: a click in an open chest screen. The raw slot counts
 * the top inventory first, then the player's own.
 */
public class InventoryClickEvent extends Event {

    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;
    private final boolean shift;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, boolean shift) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked()  { return who; }
    /** The top inventory of the open screen. */
    public Inventory getInventory()     { return inventory; }
    public int getRawSlot()             { return rawSlot; }
    public boolean isShiftClick()       { return shift; }
    public boolean isCancelled()        { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
