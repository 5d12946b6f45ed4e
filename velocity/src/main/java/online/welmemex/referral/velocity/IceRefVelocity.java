/*
 * Proxy plugin that turns logins through a virtual host of the form inviter-dot-domain into
 * referral messages sent to every registered backend server. Startup loads the token and domain
 * from a small config file and registers the command, whose handler calls setToken to change the
 * token and save it. Each login is checked against the shared token, domain and connected state. A
 * match schedules a delayed forward of a pipe-separated payload.
 */
package online.welmemex.referral.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

/**
 * IceRefferals - Velocity side.
 *
 * Watches for players joining via a virtual host of the form
 *   <inviter>.<domain>
 * and forwards the referral to all registered servers over the plugin
 * message channel {@link IceRefChannels#REFERRAL}.
 *
 * Forwarding is only active once a token is set, either from the config
 * or via /iceref token <token>.
 */
@Plugin(
        id = "icerefferals",
        name = "IceRefferals",
        version = "1.0.0",
        authors = {"ExampleNet"},
        description = "Domain-based referral detection for the Velocity proxy."
)
public final class IceRefVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // An empty token means referrals are not forwarded; config loading and setToken both keep
    // connected equal to whether the token is non-empty.
    private String token = "";
    private String domain = "referral.example";
    private boolean connected = false;

    @Inject
    public IceRefVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        loadConfig();
        registerCommand();
        logger.info("[IceRefferals] Velocity side initialised. Domain=" + domain
                + " | token " + (token.isEmpty() ? "NOT SET (use /iceref token <token>)" : "set"));
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // After shutdown starts, any later login fails the check in onLogin and forwards nothing.
        connected = false;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // Both checks are needed: connected is cleared on shutdown even while a token is still
        // set.
        if (!connected || token.isEmpty()) return;

        String host = normalize(event.getPlayer().getVirtualHost()
                .map(vh -> vh.getHostString())
                .orElse(""));
        // Example: host "Alice.Referral.Example:25565" normalizes to "alice.referral.example",
        // which ends with ".referral.example" and so passes.
        if (host.isEmpty() || !host.endsWith("." + domain.toLowerCase())) return;

        // Strips the domain plus its leading dot from the end: 22 characters minus 17 leaves
        // "alice"; a host with more labels keeps them, so "a.b.referral.example" gives "a.b".
        String inviter = host.substring(0, host.length() - (domain.length() + 1));
        // A bare-domain host gives an empty inviter, and a player whose name matches the host
        // prefix is treated as referring themselves; neither is forwarded.
        if (inviter.isEmpty() || inviter.equalsIgnoreCase(event.getPlayer().getUsername())) return;

        // Forward after a short delay.
        final String referredName = event.getPlayer().getUsername();
        // The forward runs on the proxy scheduler 800 ms after login, not inside the login
        // handler; the player name is captured now for that later task.
        server.getScheduler()
                .buildTask(this, () -> forwardReferral(inviter, referredName))
                .delay(Duration.ofMillis(800))
                .schedule();
    }

    // Builds the payload from the token as it is when the task runs and sends the same UTF-8 bytes
    // to each registered server on the legacy channel.
    private void forwardReferral(String inviter, String referred) {
        // Payload format: REFF | token | inviter | referredName
        String payload = "REFF|" + token + "|" + inviter + "|" + referred;
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        ChannelIdentifier channel = new LegacyChannelIdentifier(IceRefChannels.REFERRAL);
        for (RegisteredServer rs : server.getAllServers()) {
            rs.sendPluginMessage(channel, data);
        }
    }

    // ---- command -------------------------------------------------------

    private void registerCommand() {
        server.getCommandManager().register(new TokenCommand(this, server).build());
    }

    // Null or blank input clears the token and disconnects; either way the file is rewritten with
    // the current domain.
    public void setToken(String token) {
        this.token = token == null ? "" : token.trim();
        this.connected = !this.token.isEmpty();
        saveConfig();
        if (connected) {
            logger.info("[IceRefferals] Token accepted - now connected to ExampleNet backend referral network.");
        }
    }

    public boolean isConnected() { return connected; }

    public String getToken() { return token; }
    public String getDomain() { return domain; }

    // ---- config --------------------------------------------------------

    private void loadConfig() {
        try {
            // Reads config.yml line by line; only lines starting with "token:" or "domain:" count,
            // a later duplicate key overrides an earlier one, and all double quotes in the value
            // are dropped.
            if (!Files.exists(dataDirectory)) Files.createDirectories(dataDirectory);
            Path cfg = dataDirectory.resolve("config.yml");
            if (Files.exists(cfg)) {
                for (String line : Files.readAllLines(cfg)) {
                    line = line.trim();
                    if (line.startsWith("token:")) {
                        token = line.substring(6).trim().replace("\"", "");
                    } else if (line.startsWith("domain:")) {
                        domain = line.substring(7).trim().replace("\"", "");
                    }
                }
                // connected is recomputed only when the file existed, so a fresh install starts
                // disconnected with the default domain.
                connected = !token.isEmpty();
            } else {
                // A missing file is created with an empty token and the default domain, so the
                // plugin stays inert until a token is set.
                Files.writeString(cfg, "token: \"\"\ndomain: \"referral.example\"\n");
            }
        } catch (IOException e) {
            logger.error("[IceRefferals] Could not load config: " + e.getMessage());
        }
    }

    private void saveConfig() {
        try {
            if (!Files.exists(dataDirectory)) Files.createDirectories(dataDirectory);
            Path cfg = dataDirectory.resolve("config.yml");
            // Rewrites the whole file with both keys, so any other lines in it are lost.
            Files.writeString(cfg, "token: \"" + token + "\"\ndomain: \"" + domain + "\"\n");
        } catch (IOException e) {
            logger.error("[IceRefferals] Could not save config: " + e.getMessage());
        }
    }

    public ProxyServer getServer() { return server; }
    public Logger getLogger() { return logger; }

    // Lowercases and trims the host, then drops a trailing ":port" only when the part after the
    // last colon is all digits; "host:" also loses its colon because an empty port passes the
    // digit check.
    private String normalize(String raw) {
        if (raw == null) return "";
        String h = raw.trim().toLowerCase();
        int colon = h.lastIndexOf(':');
        // colon > 0 leaves a host starting with a colon untouched.
        if (colon > 0) {
            String port = h.substring(colon + 1);
            if (port.chars().allMatch(Character::isDigit)) h = h.substring(0, colon);
        }
        return h;
    }

    /** Small helper exposed for the command. */
    public static Component info(String msg) {
        return Component.text(msg).color(NamedTextColor.AQUA);
    }
}
