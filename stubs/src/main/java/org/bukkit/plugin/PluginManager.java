package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's PluginManager: the plug-ins by name, and the @EventHandler methods of
 * registered listeners, which callEvent invokes.
 */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin)  { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name)  { return plugins.get(name); }
    public List<Plugin> getPlugins()      { return new ArrayList<>(plugins.values()); }

    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, this fires no PluginDisableEvent, and services the plug-in registered
        // stay registered.
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        jp.setEnabled(false);
        Bukkit.getServer().getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and a disabled plug-in may register; Bukkit also takes
        // declared private handlers and refuses a disabled plug-in.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.getGlobal().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }
}
