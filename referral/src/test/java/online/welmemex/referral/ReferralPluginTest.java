/*
 * Drives the referral plug-in end to end: it starts the Server from org.bukkit on a temporary
 * folder, loads target/classes and feeds it console lines such as join, as, click, message and
 * tick. System.out is swapped for a buffer, so each assertion searches the printed text. A test
 * that needs another setting rewrites one line of the packaged config.yml before starting. Every
 * test stops the server afterwards, so the plug-in's onDisable runs.
 */
package online.welmemex.referral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server's console, as a user would. */
class ReferralPluginTest {

    /**
     * JUnit makes a new folder for each test, and a restart within one test reuses it, which is
     * how the saved token and database are found again.
     */
    @TempDir
    File dir;

    /**
     * One buffer serves all output; run() resets it so each call returns only its own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Server server;

    @BeforeEach
    void captureOutput() {
        systemOut = System.out;
        // The second argument turns on autoflush, so each println reaches the buffer at once and
        // no text is lost before it is read.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        // Stopping before System.out is restored keeps the disable messages in the buffer rather
        // than on the real console.
        if (server != null) server.console("stop");
        System.setOut(systemOut);
    }

    // ---------------------------------------------------------------- Helpers

    private void start() throws Exception {
        server = new Server(dir);
        // Reads plugin.yml and config.yml from the compiled classes folder, so these tests need a
        // build that has already put those files there.
        server.load(new File("target/classes"));
    }

    /** Starts with the default config, but with {@code value} for {@code key}. */
    private void start(String key, Object value) throws Exception {
        Path config = dir.toPath().resolve("plugins/IceRefferals/config.yml");
        Files.createDirectories(config.getParent());
        // The file is written before start, so saveDefaultConfig finds it and leaves it alone. The
        // (?m) flag makes ^ and $ match per line, so key verify-playtime-minutes with value 0
        // rewrites that whole line to "verify-playtime-minutes: 0", while a key absent from the
        // file changes nothing.
        Files.writeString(config, Files.readString(Path.of("target/classes/config.yml"))
                .replaceAll("(?m)^" + key + ": .*$", key + ": " + value));
        start();
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.console(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String token() throws Exception {
        String line = Files.readString(dir.toPath().resolve("plugins/IceRefferals/token.yml"));
        // Expects the file to be one line of the form token: "..." with the closing quote as its
        // last character; the substring drops the prefix and that quote.
        return line.substring("token: \"".length(), line.length() - 1);
    }

    // ---------------------------------------------------------------- Jobs

    @Test
    void enableWritesConfigTokenAndDatabaseAndDisableLogs() throws Exception {
        start();
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("IceRefferals enabled - domain mc.example"));
        assertTrue(new File(dir, "plugins/IceRefferals/config.yml").isFile());
        assertTrue(new File(dir, "plugins/IceRefferals/referrals.db").isFile());
        String token = token();
        assertEquals(32, token.length());
        assertTrue(run("stop").contains("IceRefferals disabled."));

        // Restarting on the same folder must give back the saved token, not make a new one.
        start();
        assertEquals(token, token());
    }

    @Test
    void referralCommandOpensTheMenuForPlayersOnly() throws Exception {
        start("domain", "example.net");
        run("join alice example.net");
        // The as line runs the command as alice, and the server prints the menu she opens under
        // "[alice opened]", one line per named slot with its lore.
        String menu = run("as alice referral");
        assertTrue(menu.contains("[alice opened] \"\u00A70Bring a friend\""));
        assertTrue(menu.contains("\u00A7aLeaderboards"));
        assertTrue(menu.contains("\u00A7dalice.example.net"));
        assertTrue(menu.contains("\u00A7aRewards"));
        // A bare line falls to the server's default branch and runs as the console sender, which
        // the command refuses.
        assertTrue(run("referral").contains("Only players can use this command."));
    }

    @Test
    void clicksAreCancelledInTheMenuOnly() throws Exception {
        start();
        run("join alice mc.example");
        // Before the menu opens, alice's view is the default crafting inventory, so the click on
        // raw slot 13 is allowed; once the menu is open, the same slot is cancelled.
        assertTrue(run("click alice 13").contains("allowed"));
        run("as alice referral");
        assertTrue(run("click alice 13").contains("cancelled"));
    }

    @Test
    void subdomainReferralIsVerifiedAndRewardedAfterThePlaytime() throws Exception {
        start("verify-playtime-minutes", 0);
        run("join alice mc.example");
        // The hostname alice.mc.example:25565 puts the inviter's name before the configured
        // domain, and the port is part of it. With zero required minutes, 700 scheduler steps must
        // let the verify task credit both players.
        String log = run("join bob alice.mc.example:25565", "tick 700");
        assertTrue(log.contains("Verified referral: inviter 'alice' <- bob"));
        assertTrue(log.contains("[to bob] \u00A7aYour referral has been verified!"));
        assertTrue(log.contains("[to alice] \u00A7aA friend you invited has verified their account!"));
        assertTrue(log.contains("give alice minecraft:diamond 1"));
        assertTrue(log.contains("give bob minecraft:bread 8"));

        String menu = run("as alice referral");
        assertTrue(menu.contains("Your Rank: \u00A7f#1"));
        assertTrue(menu.contains("Verified Referrals: \u00A7f1"));
        assertTrue(menu.contains("Total Referrals: \u00A7f1"));
    }

    @Test
    void openMenuIsRefreshedWhenAReferralIsCredited() throws Exception {
        start();
        run("join alice mc.example", "join bob mc.example", "as alice referral");
        // The payload has the form REFF|token|inviter|referred and arrives through bob's
        // connection, while alice still has the menu open.
        String log = run("message bob REFF|" + token() + "|alice|carol");
        assertTrue(log.contains("[alice opened]"));
        assertTrue(log.contains("Verified Referrals: \u00A7f1"));
    }

    @Test
    void disableStopsTheVerifyTask() throws Exception {
        start("verify-playtime-minutes", 0);
        run("join bob alice.mc.example", "stop");
        // After stop, 700 ticks must print nothing; the scheduler keeps every task, so only the
        // plug-in's own cancelling can make this pass.
        assertEquals("", run("tick 700"));
    }

    @Test
    void pendingReferralIsVerifiedAfterARestart() throws Exception {
        start();
        // bob quits before verifying, so his referral survives only in the database across the
        // restart.
        run("join bob alice.mc.example", "quit bob", "stop");
        start("verify-playtime-minutes", 0);
        // The rejoin uses the plain domain, so the credit must come from the pending record and
        // not from a new subdomain.
        assertTrue(run("join bob mc.example", "tick 700").contains("Verified referral: inviter 'alice' <- bob"));
    }

    @Test
    void subdomainRulesRecordNothing() throws Exception {
        start("verify-playtime-minutes", 0);
        // carol joins once first, so her later join through alice's subdomain comes from a
        // returning player.
        run("join carol mc.example", "quit carol");
        String log = run("join dave dave.mc.example", "join erin play.mc.example",
                "join frank bad-name.mc.example", "join gina alice.other.example",
                "join carol alice.mc.example", "tick 700");
        assertTrue(log.contains("dave tried to self-refer via subdomain - ignored."));
        assertTrue(log.contains("Ignored system subdomain 'play' for erin."));
        assertTrue(log.contains("Ignored subdomain that is not a player name for frank."));
        assertFalse(log.contains("Pending referral"));
        assertFalse(log.contains("Verified referral"));
    }

    @Test
    void referralStaysPendingBelowThePlaytime() throws Exception {
        start();
        // The default playtime is not reached within 700 ticks, so the referral is only logged as
        // pending.
        String log = run("join bob alice.mc.example", "tick 700");
        assertTrue(log.contains("Pending referral: bob -> inviter 'alice'"));
        assertFalse(log.contains("Verified referral"));
    }

    @Test
    void proxyReportedReferralIsCreditedOnce() throws Exception {
        start();
        run("join bob mc.example");
        String log = run("message bob REFF|" + token() + "|alice|carol");
        assertTrue(log.contains("Proxy-reported referral for inviter 'alice' (referred: carol) -> credited"));
        assertTrue(log.contains("give alice minecraft:diamond 1"));
        assertTrue(log.contains("give carol minecraft:bread 8"));

        // The same message again must be refused and give no items at all.
        log = run("message bob REFF|" + token() + "|alice|carol");
        assertTrue(log.contains("'carol' already has a recorded referral"));
        assertFalse(log.contains("give"));
    }

    @Test
    void badProxyMessagesAreRejected() throws Exception {
        start();
        run("join bob mc.example");
        assertTrue(run("message bob REFF|wrong|alice|dave")
                .contains("Rejected referral message with invalid token"));
        assertTrue(run("message bob REFF|" + token() + "|al-ice|dave")
                .contains("Rejected referral message with invalid player name"));
        // A payload with only three fields is dropped with no output.
        assertEquals("", run("message bob REFF|" + token() + "|alice"));
    }
}
