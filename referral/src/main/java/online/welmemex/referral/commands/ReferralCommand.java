/*
 * Handles /referral by opening the referral menu through MenuManager for the player who ran it;
 * the console and any other sender that is not a Player get a red refusal instead, and tab
 * completion offers nothing.
 */
package online.welmemex.referral.commands;

import java.util.List;

import online.welmemex.referral.Main;
import online.welmemex.referral.MenuManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /referral - opens the referral menu for a player. */
public final class ReferralCommand implements CommandExecutor, TabCompleter {

    private final Main plugin;
    private final MenuManager menu;

    public ReferralCommand(Main plugin, MenuManager menu) {
        this.plugin = plugin;
        this.menu = menu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern variable supplies the Player that menu.open needs, and both branches return
        // true, so Bukkit never sends the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("\u00A7cOnly players can use this command.");
            return true;
        }
        menu.open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // onCommand reads no arguments, so there is nothing to complete.
        return List.of();
    }
}
