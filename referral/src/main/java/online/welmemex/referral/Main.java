/*
 * Plugin entry point. On enable it makes sure a per-server token exists, builds storage first and
 * then the menu and tracker that read from it, and registers the command, listeners and referral
 * channel. On disable it stops the tracker before closing storage. The token is kept in token.yml
 * and copied into the in-memory config under "token", where getToken reads it for each proxy
 * message. A static instance gives other code access to the plugin.
 */
package online.welmemex.referral;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import online.welmemex.referral.commands.ReferralCommand;

import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    private static Main instance;

    private StorageManager storageManager;
    private MenuManager menuManager;
    private ReferralTracker referralTracker;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        // The token must be set before the channel listener is registered, since every incoming
        // message is checked against getToken.
        ensureToken();

        storageManager = new StorageManager(this);
        // Storage must be initialised before the tracker is built, because the tracker's
        // constructor loads pending referrals from it.
        storageManager.init();

        menuManager = new MenuManager(this, storageManager);
        referralTracker = new ReferralTracker(this, storageManager);

        getCommand("referral").setExecutor(new ReferralCommand(this, menuManager));
        getCommand("referral").setTabCompleter(new ReferralCommand(this, menuManager));

        getServer().getPluginManager().registerEvents(referralTracker, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this, menuManager, storageManager), this);

        // Plugin messaging channel for proxy-reported referrals.
        getServer().getMessenger().registerIncomingPluginChannel(
                this, IceRefChannels.REFERRAL, new ReferralMessageListener(this));
        getServer().getMessenger().registerOutgoingPluginChannel(this, IceRefChannels.REFERRAL);

        getLogger().info("IceRefferals enabled - domain " + getConfig().getString("domain", "mc.example"));
    }

    @Override
    public void onDisable() {
        // The tracker is shut down first so its repeating task stops before storage closes; the
        // null checks cover an enable that failed partway.
        if (referralTracker != null) referralTracker.shutdown();
        if (storageManager != null) storageManager.close();
        getLogger().info("IceRefferals disabled.");
    }

    public static Main get() {
        // Null until onEnable has run.
        return instance;
    }

    public StorageManager getStorageManager() { return storageManager; }

    public MenuManager getMenuManager() { return menuManager; }

    public ReferralTracker getReferralTracker() { return referralTracker; }

    public File getDatabaseFile() {
        return new File(getDataFolder(), "referrals.db");
    }

    // ---------------------------------------------------------------- Token

    private void ensureToken() {
        File tokenFile = new File(getDataFolder(), "token.yml");
        String token;
        // An existing file is reread on every start, so the token stays stable across restarts.
        if (tokenFile.exists()) {
            token = readToken(tokenFile);
        } else {
            token = generateToken();
            writeToken(tokenFile, token);
            getLogger().info("Generated new per-server token in token.yml");
        }
        // Covers a file that exists but is unreadable or has no "token:" line; a fresh token is
        // generated and the file is overwritten.
        if (token == null || token.isEmpty()) {
            token = generateToken();
            writeToken(tokenFile, token);
        }
        // Only the in-memory config is changed; config.yml itself is not saved here.
        getConfig().set("token", token);
    }

    private String readToken(File tokenFile) {
        try {
            for (String raw : Files.readAllLines(tokenFile.toPath())) {
                String line = raw.trim();
                if (line.startsWith("token:")) {
                    // Example: the line token: "abc" gives " \"abc\"" after the prefix, "\"abc\""
                    // after trim, and abc once every double quote is removed.
                    return line.substring("token:".length()).trim().replace("\"", "");
                }
            }
        } catch (IOException e) {
            getLogger().severe("Could not read token.yml: " + e.getMessage());
        }
        return null;
    }

    private void writeToken(File tokenFile, String token) {
        try {
            // Writes a single quoted line and replaces any previous contents, in the form
            // readToken parses.
            Files.write(tokenFile.toPath(),
                    ("token: \"" + token + "\"").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            getLogger().severe("Could not write token.yml: " + e.getMessage());
        }
    }

    private String generateToken() {
        // The alphabet has no double quote, which readToken strips, and no pipe, which
        // ReferralMessageListener splits messages on.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()-_=+[]{}<>?";
        SecureRandom rng = new SecureRandom();
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(chars.charAt(rng.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public String getToken() {
        // Returns an empty string if no token was set.
        return getConfig().getString("token", "");
    }
}
