/*
 * Builds the "/iceref token <token>" Brigadier command, available only to sources holding
 * icerefferals.admin. A valid token goes to IceRefVelocity.setToken, which saves it and enables
 * forwarding. The sender gets back a masked copy of the token.
 */
package online.welmemex.referral.velocity;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * /iceref token <token>
 *
 * Sets the token; without a token the referral virtual host
 * detection stays inert. Needs the icerefferals.admin permission.
 */
public final class TokenCommand {

    private final IceRefVelocity plugin;
    private final ProxyServer server;

    public TokenCommand(IceRefVelocity plugin, ProxyServer server) {
        this.plugin = plugin;
        this.server = server;
    }

    public BrigadierCommand build() {
        // The permission check on the root hides the whole tree, subcommand included, from sources
        // without it.
        LiteralArgumentBuilder<CommandSource> root = LiteralArgumentBuilder.<CommandSource>literal("iceref")
                .requires(source -> source.hasPermission("icerefferals.admin"));

        // greedyString takes everything after "token ", spaces included; setToken later trims the
        // ends.
        RequiredArgumentBuilder<CommandSource, String> tokenArg =
                RequiredArgumentBuilder.<CommandSource, String>argument("token", StringArgumentType.greedyString())
                        .executes(ctx -> run(ctx.getSource(), ctx.getArgument("token", String.class)));

        // Running bare "/iceref" only prints usage and returns 0.
        root.then(LiteralArgumentBuilder.<CommandSource>literal("token").then(tokenArg))
            .executes(ctx -> {
                ctx.getSource().sendMessage(
                        Component.text("Usage: /iceref token <token>")
                                .color(NamedTextColor.RED));
                return 0;
            });

        return new BrigadierCommand(root.build());
    }

    private int run(CommandSource source, String token) {
        // Tokens under 8 characters are rejected before anything is stored, so the current token
        // stays in place.
        if (token == null || token.length() < 8) {
            source.sendMessage(Component.text("Usage: /iceref token <token>")
                    .color(NamedTextColor.RED));
            return 0;
        }
        plugin.setToken(token);
        source.sendMessage(IceRefVelocity.info("IceRefferals connected with token " + mask(token)));
        return 1;
    }

    /**
     * Keeps the first and last three characters: "abcdefghij" becomes "abc***hij"; tokens of six
     * or fewer characters show only "****", though run never passes one that short.
     */
    private static String mask(String token) {
        if (token.length() <= 6) return "****";
        return token.substring(0, 3) + "***" + token.substring(token.length() - 3);
    }
}
