package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's JavaPlugin: a plug-in's main class, given its name, data folder, logger
 * and commands by the host that loaded it. config.yml comes from the plug-in's jar.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the host once it has made the plug-in from its plugin.yml. */
    public final void init(Server server, String name, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable()  { }
    public void onDisable() { }

    public final boolean isEnabled() { return enabled; }

    /** Enables or disables the plug-in, calling onEnable or onDisable as the state changes. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public String getName() { return name; }
    public Server getServer()         { return server; }
    public Logger getLogger()         { return logger; }
    public File getDataFolder()       { return dataFolder; }

    /**
     * Names match exactly here; Bukkit lowercases the name and also tries the form prefixed with
     * the plug-in's name.
     */
    public PluginCommand getCommand(String name)      { return commands.get(name); }
    public void addCommand(PluginCommand command)     { commands.put(command.getName(), command); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                File file = new File(dataFolder, "config.yml");
                FileConfiguration defaults = new FileConfiguration(in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
                // Malformed YAML in config.yml throws here, while Bukkit's loadConfiguration logs
                // it and gives an empty configuration.
                config = new FileConfiguration(file.exists() ? Files.readString(file.toPath()) : null, defaults);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
