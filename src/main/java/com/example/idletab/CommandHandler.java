/*
 * Registers the /afk command tree with Brigadier when Forge fires the command registration event,
 * and hands each subcommand to AFKManager for state and translated text. Most branches first look
 * up the executor's language, falling back to "english" when the source is not a player. They then
 * read or change AFK status, kick settings, the idle timeout or the language, and reply through
 * the command source or the player. Permission level 2 guards the kick switch, the server-wide
 * kick default and the whole idle-timeout subtree, while a player may set their own kick timeout.
 * Handlers return 1 on success and 0 on rejected input.
 */
package com.example.idletab;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the static handler below to the Forge event bus, so the command tree is built without
 * registering a listener by hand.
 */
@Mod.EventBusSubscriber(modid = IdleTabMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommandHandler {

    /**
     * Runs when Forge fires RegisterCommandsEvent and builds the whole tree in one register call,
     * so every subcommand hangs off the single afk literal.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
            Commands.literal("afk")

                // ── /afk ──────────────────────────────────────────────────────
                .executes(ctx -> {
                    // Throws CommandSyntaxException for console or any other non-player source,
                    // which Brigadier reports as an error, so plain /afk only works for players.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    String lang = AFKManager.getPlayerLanguage(p.getUUID());
                    // The toggle returns the new state, so true means the player has just become
                    // AFK and selects the first message.
                    boolean nowAfk = AFKManager.toggleManualAfk(p);
                    if (nowAfk) {
                        p.sendSystemMessage(Component.literal(AFKManager.trNowAfk(lang)));
                    } else {
                        p.sendSystemMessage(Component.literal(AFKManager.trNoLongerAfk(lang)));
                    }
                    // Brigadier takes the int as the command result; 1 marks a successful run, and
                    // the rejecting branches elsewhere return 0.
                    return 1;
                })

                // ── /afk kick — toggle kick on/off ────────────────────────────
                .then(Commands.literal("kick")
                    // Only the switch is for ops; kick time stays open so that a player can see
                    // and set their own kick timeout.
                    .executes(ctx -> {
                        // Level 2 is the operator level; a non-op gets the failure text and result
                        // 0, and nothing is changed.
                        if (!ctx.getSource().hasPermission(2)) {
                            ctx.getSource().sendFailure(Component.literal("Permission denied."));
                            return 0;
                        }
                        // Flips the global switch, so enabled becomes disabled and the reverse,
                        // and stores it before the reply so the message reports the state now in
                        // effect.
                        boolean newState = !AFKManager.isKickEnabled();
                        AFKManager.setKickEnabled(newState);

                        // translate per executor if possible, else fallback to whole-server toggle message in "english"
                        String playerLang;
                        // A console source has no player, so the lookup throws and the reply uses
                        // english text.
                        try {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            playerLang = AFKManager.getPlayerLanguage(p.getUUID());
                        } catch (Exception ignored) {
                            playerLang = "english";
                        }
                        String lang = playerLang; // effectively final for lambda
                        // sendSuccess takes a supplier; passing true also lets the notice reach
                        // other operators and the server log, since the switch affects everyone.
                        ctx.getSource().sendSuccess(() ->
                            Component.literal(AFKManager.trKickToggled(lang, newState)), true);
                        return 1;
                    })

                    // ── /afk kick time ... ───────────────────────────────────────
                    .then(Commands.literal("time")
                        // no args -> show global/per-player kick timeout text
                        .executes(ctx -> {
                            // These defaults serve callers that are not players: the server-wide
                            // timeout and english text.
                            String lang = "english";
                            long ms = AFKManager.getDefaultKickTimeoutMs();
                            try {
                                ServerPlayer p = ctx.getSource().getPlayerOrException();
                                lang = AFKManager.getPlayerLanguage(p.getUUID());
                                Long per = AFKManager.getPlayerKickTimeoutMs(p.getUUID());
                                // A personal value replaces the default only when it is set and
                                // positive, so null or 0 leaves the player on the server default.
                                if (per != null && per > 0) ms = per;
                            } catch (CommandSyntaxException ignored) {
                                // console / non-player -> use global default and whole-server-style text
                            }
                            String finalLang = lang;
                            // Integer division drops the remainder, e.g. 90500 ms becomes 90
                            // seconds.
                            int finalSeconds = (int)(ms/1000);
                            ctx.getSource().sendSuccess(() ->
                                 Component.literal(AFKManager.trCurrentKickTimeout(finalLang, finalSeconds)),
                                false);
                            return 1;
                        })
                        // /afk kick time <seconds> <target> — sets default (ops only) or per-player kick timeout
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0))
                            // target: player name or "all"
                            .then(Commands.argument("target", StringArgumentType.word())
    .suggests((context, builder) -> {
        // Offers "all" first, then each online player's scoreboard name; word() still accepts any
        // single word, so unsuggested input reaches the handler too.
        builder.suggest("all");
        for (ServerPlayer p : IdleTabServerUtils.getOnlinePlayers()) {
            builder.suggest(p.getScoreboardName());
        }
        return builder.buildFuture();
    })
                                .executes(ctx -> {
                                    // integer(0) makes the parser reject negatives, so seconds is
                                    // at least 0 here, and 0 means clear.
                                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                    String target = StringArgumentType.getString(ctx, "target");

                                    UUID executorUuid = null;
                                    // Any source that is not a player, including the console,
                                    // keeps isOp true and executorUuid null.
                                    boolean isOp = true; // treat console as op
                                    try {
                                        ServerPlayer exec = ctx.getSource().getPlayerOrException();
                                        executorUuid = exec.getUUID();
                                        // For a player, isOp becomes false only when permission 2
                                        // is missing, so a false isOp later implies executorUuid
                                        // was set.
                                        isOp = ctx.getSource().hasPermission(2);
                                    } catch (CommandSyntaxException e) {
                                        // console or non-player => OK
                                    }

                                    // "all" / "@all" path -> set default (ops only)
                                    if ("@all".equalsIgnoreCase(target) || "all".equalsIgnoreCase(target)) {
                                        if (!isOp) {
                                            ctx.getSource().sendFailure(Component.literal("Permission denied."));
                                            return 0;
                                        }
                                        // The parser already forbids negatives, so this branch
                                        // only sees 0 and stores 0 ms as the default.
                                        if (seconds <= 0) {
                                            AFKManager.setDefaultKickTimeoutMs(0L);
                                        } else {
                                            // The long literal keeps the multiplication in long
                                            // arithmetic, e.g. 3000000 seconds gives 3000000000
                                            // ms, beyond the int range.
                                            AFKManager.setDefaultKickTimeoutMs(seconds * 1000L);
                                        }
                                        // use executor's language if available (fallback to english)
                                        String lang = executorUuid != null ? AFKManager.getPlayerLanguage(executorUuid) : "english";
                                        // Passed true because the default affects every player, so
                                        // the change is also shown to operators and logged.
                                        ctx.getSource().sendSuccess(() ->
                                             Component.literal(AFKManager.trKickSetForAll(lang, seconds)),
                                            true);
                                        return 1;
                                    }

                                    // target specified as player name — must be same player, unless executor is op
                                    ServerPlayer targetPlayer = IdleTabServerUtils.getOnlinePlayers().stream()
                                        .filter(sp -> sp.getScoreboardName().equalsIgnoreCase(target) || sp.getName().getString().equalsIgnoreCase(target))
                                        .findFirst()
                                        .orElse(null);

                                    // Only online players are searched, matching scoreboard or
                                    // display name in any case and taking the first hit, so an
                                    // offline name ends here with result 0.
                                    if (targetPlayer == null) {
                                        ctx.getSource().sendFailure(Component.literal("Player not found: " + target));
                                        return 0;
                                    }

                                    // Cannot hit a null executorUuid, because isOp is false only
                                    // for a player source; non-ops may therefore only name
                                    // themselves.
                                    if (!isOp && !executorUuid.equals(targetPlayer.getUUID())) {
                                        ctx.getSource().sendFailure(Component.literal("You can only change your own kick timeout."));
                                        return 0;
                                    }

                                    // set or reset personal timeout
                                    String lang = executorUuid != null ? AFKManager.getPlayerLanguage(executorUuid) : "english";
                                    // A value of 0 removes the personal timeout by storing null,
                                    // which the view handler then treats as "use the server
                                    // default".
                                    if (seconds <= 0) {
                                        AFKManager.setPlayerKickTimeout(targetPlayer.getUUID(), null);
                                        ctx.getSource().sendSuccess(() ->
                                            Component.literal(AFKManager.trKickRemovedForPlayer(lang, targetPlayer.getScoreboardName())),
                                            true);
                                    } else {
                                        // Stored in milliseconds, e.g. 45 seconds becomes 45000,
                                        // using long arithmetic as for the default.
                                        AFKManager.setPlayerKickTimeout(targetPlayer.getUUID(), seconds * 1000L);
                                        ctx.getSource().sendSuccess(() ->
                                            Component.literal(AFKManager.trKickSetForPlayer(lang, targetPlayer.getScoreboardName(), seconds)),
                                            true);
                                    }
                                    return 1;
                                })
                            )
                        )
                    )
                )

                // ── /afk help ──────────────────────────────────────────────────────
                .then(Commands.literal("help")
                    .executes(ctx -> {
                         // Player-only: console callers get the Brigadier error from
                         // getPlayerOrException before any text is built.
                         ServerPlayer player = ctx.getSource().getPlayerOrException();
                         String lang = AFKManager.getPlayerLanguage(player.getUUID());
                         String helpMessage = AFKManager.getHelpText(lang);
                         player.sendSystemMessage(Component.literal(helpMessage));
                         return 1;
                    })
                )

                // ── /afk list — list currently afk players
                .then(Commands.literal("list")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();

                        String playerLang;
                        try {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            playerLang = AFKManager.getPlayerLanguage(p.getUUID());
                        } catch (CommandSyntaxException ignored) {
                            playerLang = "english"; // fallback when running as console / non-player
                        }
                        final String lang = playerLang;
                        // The names come from AFKManager; an empty list selects the dedicated
                        // "nobody" message rather than an empty listing.
                        List<String> afks = AFKManager.getAfkNames();

                        if (afks.isEmpty()) {
                            src.sendSuccess(() -> Component.literal(AFKManager.trNoAfkPlayers(lang)), false);
                        } else {
                            // Built outside the lambda, so the list is formatted once when the
                            // command runs.
                            String listMessage = AFKManager.trAfkPlayersList(lang, afks);
                            src.sendSuccess(() -> Component.literal(listMessage), false);
                        }

                        return 1;
                    })
                )

                // ── /afk time — OP-only: set or view idle timeout
                .then(Commands.literal("time")
                    // view current
                    .executes(ctx -> {
                        String playerLang;
                        try {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            playerLang = AFKManager.getPlayerLanguage(p.getUUID());
                        } catch (CommandSyntaxException ignored) {
                            playerLang = "english";
                        }
                        final String lang = playerLang;

                        // The timeout is kept in milliseconds, and dividing by 1000 drops partial
                        // seconds.
                        long ms = AFKManager.getIdleTimeout();
                        int seconds = (int) (ms / 1000);

                        ctx.getSource().sendSuccess(() ->
                            Component.literal(AFKManager.trCurrentIdleTimeout(lang, seconds)),
                        false);
                        return 1;
                    })
                    .requires(src -> src.hasPermission(2))
                    // set time
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            String playerLang;
                            try {
                                ServerPlayer p = ctx.getSource().getPlayerOrException();
                                playerLang = AFKManager.getPlayerLanguage(p.getUUID());
                            } catch (CommandSyntaxException ignored) {
                                playerLang = "english";
                            }
                            final String lang = playerLang;

                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                            // Converts to milliseconds in long arithmetic, the same unit
                            // getIdleTimeout returns to the view handler.
                            AFKManager.setIdleTimeout(seconds * 1000L);
                            // Passed true, so the change is logged and shown to other operators.
                            ctx.getSource().sendSuccess(() ->
                                Component.literal(AFKManager.trIdleTimeoutChanged(lang, seconds)),
                            true);
                            return 1;
                        })
                    )
                )

                // ── /afk language ────────────────────────────────────────────────────
                .then(Commands.literal("language")
                    // status / current language
                    .executes(ctx -> {
                        // Player-only, unlike the list variant, because the language being shown
                        // belongs to the caller.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        String playerLang = AFKManager.getPlayerLanguage(player.getUUID());
                        // The current key is passed twice: once as the language to write in and
                        // once as the value to display.
                        String message = AFKManager.trCurrentLanguage(playerLang, playerLang);
                        player.sendSystemMessage(Component.literal(message));
                        return 1;
                    })

                    // /afk language list
                    .then(Commands.literal("list")
                        .executes(ctx -> {
                            String playerLang;
                            try {
                                ServerPlayer p = ctx.getSource().getPlayerOrException();
                                playerLang = AFKManager.getPlayerLanguage(p.getUUID());
                            } catch (CommandSyntaxException ignored) {
                                playerLang = "english";
                            }
                            final String lang = playerLang;

                            ctx.getSource().sendSuccess(() -> Component.literal(AFKManager.trSupportedLanguages(lang)), false);
                            return 1;
                        })
                    )

                    // /afk language <lang>  (tab completes from supported langs)
                    .then(Commands.argument("lang", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Suggests every key from getSupportedLangs; other words still parse
                            // and are checked by the handler below.
                            for (String s : AFKManager.getSupportedLangs()) builder.suggest(s);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            String input = StringArgumentType.getString(ctx, "lang");

                            // normalize the requested language key
                            String normalized = AFKManager.normalizeLangKey(input.toLowerCase(Locale.ROOT));

                            // validate
                            if (!AFKManager.getSupportedLangs().contains(normalized)) {
                                // send list using player's current language
                                String lang = AFKManager.getPlayerLanguage(player.getUUID());
                                // An unknown key leaves the setting unchanged, replies with the
                                // supported list in the player's current language and returns 0.
                                player.sendSystemMessage(Component.literal(AFKManager.trSupportedLanguages(lang)));
                                return 0;
                            }

                            // Stored only after validation; lowercasing with Locale.ROOT before
                            // normalizing gives the same key whatever the server's default locale.
                            AFKManager.setPlayerLanguage(player.getUUID(), normalized);
                            // The confirmation uses the new key, so the reply already comes in the
                            // chosen language.
                            String confirm = AFKManager.trLanguageSetConfirmation(normalized);
                            player.sendSystemMessage(Component.literal(confirm));
                            return 1;
                        })
                    )
                )
        );
    }
}
