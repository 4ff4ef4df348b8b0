package org.bukkit.event;

/** Stand-in for Bukkit's Event: something the server tells its listeners. */
public abstract class Event {
}
