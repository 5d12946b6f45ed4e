// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** The console of this stand-in does not complete commands, so the completer is not kept. */
    public void setTabCompleter(TabCompleter completer) {
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
