package online.welmemex.referral.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.velocitypowered.api.proxy.ProxyServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in proxy's console, as a user would. */
class IceRefVelocityTest {

    /** A token as the Paper side makes them. */
    private static final String TOKEN = "aB3!x@Y#z$1%2^3&4*5(6)7-8_9=+[]{}";

    @TempDir
    Path dir;

    /**
     * Holds everything printed during a test, because the proxy, its players and its servers
     * report only through System.out.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private ProxyServer proxy;

    @BeforeEach
    void captureOutput() {
        systemOut = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void releaseOutput() {
        System.setOut(systemOut);
    }

    /** Starts a proxy with the plug-in's classes and returns what it printed. */
    private String start() throws Exception {
        out.reset();
        proxy = new ProxyServer(dir);
        // Loads the plug-in from the build's compiled classes, so these must be compiled before
        // the tests run.
        proxy.start(Path.of("target/classes"));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) proxy.console(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void initialiseWritesTheConfigAndReadsItBackAfterARestart() throws Exception {
        // With no config file yet, the plug-in writes one with an empty token and the
        // referral.example domain, and reports that the token is not set.
        assertTrue(start().contains("Domain=referral.example | token NOT SET"));
        assertEquals("token: \"\"\ndomain: \"referral.example\"\n",
                Files.readString(dir.resolve("plugins/icerefferals/config.yml")));
        // The token saved here must survive the restart below.
        run("iceref token " + TOKEN, "shutdown");

        assertTrue(start().contains("Domain=referral.example | token set"));
        // The alice subdomain names alice as the one who referred bob, so the payload is
        // REFF|token|alice|bob.
        assertTrue(run("login bob alice.referral.example", "shutdown").contains("REFF|" + TOKEN + "|alice|bob"));
    }

    @Test
    void tokenCommandSavesTheTokenAndAnswersMasked() throws Exception {
        start();
        assertFalse(run("as bob iceref token abcdefgh").contains("connected"));
        assertTrue(Files.readString(dir.resolve("plugins/icerefferals/config.yml")).contains("token: \"\""));
        // Only aB3 and ]{}, the first and last three characters of TOKEN here, are shown, with ***
        // between them.
        assertTrue(run("iceref token " + TOKEN).contains("IceRefferals connected with token aB3***]{}"));
        assertTrue(Files.readString(dir.resolve("plugins/icerefferals/config.yml")).contains("token: \"" + TOKEN + "\""));
        // A three-character token gets the usage text, and so does a bare iceref.
        assertTrue(run("iceref token abc").contains("Usage: /iceref token <token>"));
        assertTrue(run("iceref").contains("Usage: /iceref token <token>"));
        run("shutdown");
    }

    @Test
    void subdomainLoginIsForwardedOnceToEveryServer() throws Exception {
        start();
        run("iceref token " + TOKEN);
        String log = run("login bob alice.referral.example:25577", "shutdown");
        String payload = " plugin message on welmemex:referral: REFF|" + TOKEN + "|alice|bob";
        // Counting whole lines shows that each of the two registered servers receives the message
        // exactly once.
        assertEquals(1, log.lines().filter(("[lobby]" + payload)::equals).count());
        assertEquals(1, log.lines().filter(("[survival]" + payload)::equals).count());
    }

    @Test
    void loginsWithoutTokenOrReferralSendNothing() throws Exception {
        start();
        // bob logs in before any token is set, alice uses her own subdomain, and carol's host is
        // outside the domain, so none of them may cause a message.
        String log = run("login bob alice.referral.example", "iceref token " + TOKEN,
                "login alice alice.referral.example", "login carol play.other.example", "shutdown");
        assertFalse(log.contains("plugin message"));
    }

    @Test
    void shutdownStopsForwarding() throws Exception {
        start();
        run("iceref token " + TOKEN, "shutdown");
        // After shutdown, a login prints only the proxy's own line, so the plug-in has stopped
        // forwarding.
        assertEquals("[proxy] bob logged in through alice.referral.example\n",
                run("login bob alice.referral.example"));
    }
}
