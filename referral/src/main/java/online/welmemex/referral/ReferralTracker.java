package online.welmemex.referral;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks players who joined via a subdomain of the configured domain,
 * matches the subdomain to an inviter,
 * and verifies referrals once the invitee has a total of
 * {@code verify-playtime-minutes} (across all sessions) on this server.
 */
public final class ReferralTracker implements Listener {

    private final Main plugin;
    private final StorageManager storage;

    // Runtime map: referred UUID -> matched inviter username.
    private final Map<UUID, String> pending = new ConcurrentHashMap<>();

    // When a player joined this session, for accumulating playtime.
    private final Map<UUID, Long> sessionStart = new ConcurrentHashMap<>();

    private int verifyTaskId = -1;

    public ReferralTracker(Main plugin, StorageManager storage) {
        this.plugin = plugin;
        this.storage = storage;
        pending.putAll(storage.getPendingReferrals());
        startVerifyTask();
    }

    // ---------------------------------------------------------------- Events

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String username = player.getName();

        // Ensure profile row exists.
        storage.ensureProfile(uuid, username);

        // Only first-ever joins can have a referral recorded.
        if (player.hasPlayedBefore()) return;

        // Extract subdomain from the virtual hostname.
        String host = normalizeHost(event.getHostname());
        String domain = plugin.getConfig().getString("domain", "mc.example").toLowerCase();
        if (!host.endsWith("." + domain)) return;

        String prefix = host.substring(0, host.length() - (domain.length() + 1));
        if (prefix.equalsIgnoreCase(username)) {
            // Self-referral - ignore.
            plugin.getLogger().info(username + " tried to self-refer via subdomain - ignored.");
            return;
        }
        if (prefix.isEmpty()) return;
        if (!isValidPlayerName(prefix)) {
            plugin.getLogger().info("Ignored subdomain that is not a player name for " + username + ".");
            return;
        }

        // Ignore configured system subdomains.
        if (isIgnoredSubdomain(prefix)) {
            plugin.getLogger().info("Ignored system subdomain '" + prefix + "' for " + username + ".");
            return;
        }

        // Resolve the case-correct inviter name, falling back to the subdomain.
        String inviterName = resolveInviterName(prefix);

        // Store one-time referral record.
        boolean isNew = storage.recordPendingReferral(uuid, inviterName);
        if (!isNew) {
            plugin.getLogger().info(username + " already has a recorded referral - ignoring re-join.");
            return;
        }
        pending.put(uuid, inviterName);
        plugin.getLogger().info("Pending referral: " + username + " -> inviter '" + inviterName + "'");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        sessionStart.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Long start = sessionStart.remove(uuid);
        if (start != null) {
            long delta = System.currentTimeMillis() - start;
            if (delta > 0) storage.addPlaytime(uuid, delta);
        }
        // The verify task handles completed referrals.
    }

    // ---------------------------------------------------------------- Helpers

    private String normalizeHost(String raw) {
        if (raw == null) return "";
        String h = raw.trim().toLowerCase();
        int colon = h.lastIndexOf(':');
        if (colon > 0) {
            String port = h.substring(colon + 1);
            if (port.chars().allMatch(Character::isDigit)) {
                h = h.substring(0, colon);
            }
        }
        return h;
    }

    public String getPendingInviter(UUID uuid) {
        return pending.get(uuid);
    }

    private static boolean isValidPlayerName(String name) {
        return name.matches("[A-Za-z0-9_]+");
    }

    private boolean isIgnoredSubdomain(String prefix) {
        for (String s : plugin.getConfig().getStringList("ignore-subdomains")) {
            if (s.equalsIgnoreCase(prefix)) return true;
        }
        return false;
    }

    /**
     * Best-effort resolution of the exact-case inviter username from the subdomain prefix.
     * Looks at online players first (by exact name match), then falls back to a lookup from
     * the database if the inviter previously joined.
     */
    private String resolveInviterName(String lowerPrefix) {
        // Online player with that exact name?
        Player online = Bukkit.getPlayerExact(lowerPrefix);
        if (online != null) return online.getName();

        // Look up a stored profile by the offline-mode UUID derived from the name.
        StorageManager.Profile known = storage.getProfile(offlineModeUuid(lowerPrefix));
        if (known != null) return known.username;

        return lowerPrefix;
    }

    private UUID offlineModeUuid(String lowerPrefix) {
        // Offline-mode UUID derived from the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + lowerPrefix).getBytes());
    }

    // ---------------------------------------------------------------- Verify loop

    private void startVerifyTask() {
        long thresholdMs = plugin.getConfig().getInt("verify-playtime-minutes", 5) * 60L * 1000L;
        verifyTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Map.Entry<UUID, String> entry : pending.entrySet()) {
                UUID referredUuid = entry.getKey();
                String inviterName = entry.getValue();

                // If already verified, not pending any more.
                if (storage.isReferralVerified(referredUuid)) {
                    pending.remove(referredUuid);
                    continue;
                }

                // Add active session playtime (if online on this server).
                long live = 0L;
                Long start = sessionStart.get(referredUuid);
                if (start != null) live = System.currentTimeMillis() - start;
                long total = storage.getPlaytime(referredUuid) + live;
                if (total >= thresholdMs) {
                    // Rewards dispatch commands, which must run on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> finalizeReferral(referredUuid, inviterName));
                    pending.remove(referredUuid);
                }
            }
        }, 20L * 30, 20L * 30).getTaskId();
    }

    private void finalizeReferral(UUID referredUuid, String inviterName) {
        boolean credited = storage.verifyReferral(referredUuid, inviterName);
        if (!credited) return; // already verified elsewhere

        Player referredPlayer = Bukkit.getPlayer(referredUuid);
        StorageManager.Profile referredProfile = storage.getProfile(referredUuid);
        String referredName = referredPlayer != null ? referredPlayer.getName()
                : referredProfile != null ? referredProfile.username : referredUuid.toString();

        if (referredPlayer != null) {
            referredPlayer.sendMessage("\u00A7aYour referral has been verified! \u00A7f" + inviterName + " \u00A7awas rewarded for inviting you.");
        }
        Player inviter = Bukkit.getPlayerExact(inviterName);
        if (inviter != null) {
            inviter.sendMessage("\u00A7aA friend you invited has verified their account! Thanks for inviting them. Open \u00A7f/referral \u00A7ato see the leaderboard.");
        }

        // Run reward commands (console).
        for (String raw : plugin.getConfig().getStringList("Inviter-rewards")) {
            String cmd = raw.replace("%inviter%", inviterName).replace("%invited%", referredName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
        for (String raw : plugin.getConfig().getStringList("Invited-rewards")) {
            String cmd = raw.replace("%invited%", referredName).replace("%inviter%", inviterName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        plugin.getMenuManager().refreshViewers();
        plugin.getLogger().info("Verified referral: inviter '" + inviterName + "' <- " + referredName);
    }

    public void shutdown() {
        if (verifyTaskId != -1) {
            Bukkit.getScheduler().cancelTask(verifyTaskId);
        }
    }
}
