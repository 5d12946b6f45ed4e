/*
 * Handles referrals reported by the proxy on the referral channel. A payload of the form
 * REFF|token|inviter|referred is accepted only if the token matches Main.getToken and both names
 * are plain player names. The referral is then recorded and verified at once, without the playtime
 * wait ReferralTracker applies. Reward commands from config run as console and open menus are
 * refreshed.
 */
package online.welmemex.referral;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Receives proxy-reported referrals over the plugin channel.
 * Messages are checked against the per-server token.
 */
public final class ReferralMessageListener implements PluginMessageListener {

    private final Main plugin;

    public ReferralMessageListener(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    @SuppressWarnings({"deprecation", "removal"})
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any other channel are ignored.
        if (!IceRefChannels.REFERRAL.equals(channel)) return;
        String payload = new String(message, StandardCharsets.UTF_8);
        if (!payload.startsWith("REFF|")) return;

        // Example: "REFF|t|Alice|Bob" splits into REFF, t, Alice and Bob. Fields after the fourth
        // are ignored, and because split drops trailing empty strings, "REFF|t|Alice|" has only
        // three parts and is dropped.
        String[] parts = payload.split("\\|");
        if (parts.length < 4) return;

        String token = parts[1];
        String inviter = parts[2];
        String referred = parts[3];

        // Verify shared token to reject forged messages.
        if (!token.equals(plugin.getToken())) {
            plugin.getLogger().warning("Rejected referral message with invalid token from proxy.");
            return;
        }

        // Names are limited to letters, digits and underscore, so each placeholder substituted
        // into a reward command stays a single word.
        if (!isValidPlayerName(inviter) || !isValidPlayerName(referred)) {
            plugin.getLogger().warning("Rejected referral message with invalid player name from proxy.");
            return;
        }

        // The referred player's UUID comes from the server's lookup by name; the deprecation
        // suppression covers this name-based call.
        UUID referredUuid = plugin.getServer().getOfflinePlayer(referred).getUniqueId();

        // Use the online inviter's exact-case name, otherwise the lowercase name.
        Player inviterOnline = Bukkit.getPlayerExact(inviter);
        // Example: an offline inviter reported as "Alice" is stored as "alice".
        String inviterName = inviterOnline != null ? inviterOnline.getName() : inviter.toLowerCase();

        // Returns false when the referred player already has a recorded referral, so each player
        // is credited at most once through this path.
        if (plugin.getStorageManager().recordPendingReferral(referredUuid, inviterName)) {
            // A false result means the referral was already verified, so no rewards run and the
            // log says so.
            boolean credited = plugin.getStorageManager().verifyReferral(referredUuid, inviterName);
            if (credited) {
                for (String raw : plugin.getConfig().getStringList("Inviter-rewards")) {
                    // Each configured command has its placeholders replaced and is run from the
                    // console.
                    String cmd = raw.replace("%inviter%", inviterName).replace("%invited%", referred);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
                for (String raw : plugin.getConfig().getStringList("Invited-rewards")) {
                    String cmd = raw.replace("%invited%", referred).replace("%inviter%", inviterName);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
                plugin.getMenuManager().refreshViewers();
            }
            plugin.getLogger().info("Proxy-reported referral for inviter '" + inviterName
                    + "' (referred: " + referred + ") -> " + (credited ? "credited" : "already verified"));
        } else {
            plugin.getLogger().info("Proxy-reported referral ignored - referred '" + referred
                    + "' already has a recorded referral.");
        }
    }

    private static boolean isValidPlayerName(String name) {
        // The + quantifier makes an empty name invalid.
        return name.matches("[A-Za-z0-9_]+");
    }
}
