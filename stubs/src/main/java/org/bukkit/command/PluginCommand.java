package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's PluginCommand: hands a typed command to its plug-in's executor. */
public class PluginCommand extends Command {

    private final JavaPlugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin plugin, String usage) {
        super(name);
        this.plugin = plugin;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor)  { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public void execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in, checks the sender's permission
        // first, and uses the plug-in itself when no executor is set; here a missing executor also
        // just gets this message.
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
        } else if (!executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || completer == null) return List.of();
        List<String> list = completer.onTabComplete(sender, this, label, args);
        return list == null ? List.of() : list;
    }
}
