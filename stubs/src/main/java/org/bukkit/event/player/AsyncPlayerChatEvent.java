package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's AsyncPlayerChatEvent: a chat line, broadcast unless cancelled. */
public class AsyncPlayerChatEvent extends Event {

    private final Player player;
    /**
     * Unlike Bukkit, the message can't be changed and there are no recipients or format.
     */
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer()           { return player; }
    public String getMessage()          { return message; }
    public boolean isCancelled()        { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
