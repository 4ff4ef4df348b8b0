package org.bukkit.configuration.file;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file read by dotted paths, with another
 * configuration, such as the jar's config.yml, as its defaults.
 */
public class FileConfiguration {

    private final Map<?, ?> root;
    private final FileConfiguration defaults;

    public FileConfiguration(String yaml, FileConfiguration defaults) {
        Object loaded = yaml == null ? null : new Yaml().load(yaml);
        this.root = loaded instanceof Map<?, ?> m ? m : Map.of();
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> m ? m.get(key) : null;
        // Bukkit's getters that take an explicit default return that default for a missing key;
        // here get falls back to the defaults configuration first.
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public double getDouble(String path)             { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public int getInt(String path)                   { return getInt(path, 0); }
    public int getInt(String path, int def)          { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
}
