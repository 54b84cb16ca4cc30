/*
 * Checks the mod's commands, idle detection, kicking, languages and team handling end to end. Each
 * test writes a config through start, drives the server with type and tickAfter, and then asserts
 * on the printed replies, the scoreboard teams and the JSON files the mod saves. start must come
 * first, because type, teamOf and uuidOf all use the server it creates. A line of the form "Name:
 * text" acts as that player, and replies sent to a player come back with the name in brackets in
 * front. Idle and kick timeouts are real milliseconds, so tickAfter sleeps past a timeout before
 * running the tick that should notice it.
 */
package com.example.idletab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.ChatFormatting;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, typed at the stand-in server; each test has players of its own. */
class JobsTest extends ServerTest {
    /**
     * An idle timeout of 30000 ms (read back as 30s), kicking off, and a default kick timeout of
     * 300000 ms (300s); 30 s is far longer than any wait in these tests, so no player becomes AFK
     * on their own.
     */
    private static final String DEFAULTS = config(30000, false, 300000);

    /**
     * Parses the file afresh on each call, so it shows what the last command wrote to disk, not a
     * value the mod only holds in memory.
     */
    private static JsonObject savedConfig() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    @Test
    void manualAfkMovesThePlayerIntoTheAfkTeamAndBack() throws Exception {
        start(DEFAULTS);
        type("team add red");
        // Ann is put in red by name before she is online, so the test can later see her returned
        // to red when she leaves AFK.
        type("team join red Ann");
        type("join Ann");
        assertEquals("[Ann] You are now AFK", type("Ann: /afk"));
        // The mod takes her out of red and into its own team, whose gray "[AFK] " prefix is what
        // the console list prints in front of her name.
        PlayerTeam afk = server.getScoreboard().getPlayersTeam("Ann");
        assertEquals("IDLETAB_AFK", afk.getName());
        assertEquals("[AFK] ", afk.getPlayerPrefix().getString());
        assertEquals(ChatFormatting.GRAY, afk.getPlayerPrefix().getStyle());
        tickAfter(0);
        assertEquals("[AFK] Ann (IDLETAB_AFK)", type("list"));
        assertEquals("[Ann] You are no longer AFK", type("Ann: /afk"));
        // Toggling again returns her to red, which has no prefix, so the list line is just "Ann
        // (red)".
        assertEquals("Ann (red)", type("list"));
    }

    @Test
    void anIdlePlayerBecomesAfkAfterTheIdleTimeout() throws Exception {
        // An idle timeout of 100 ms with kicking off, so only the switch to AFK is under test.
        start(config(100, false, 300000));
        type("join Ben");
        // Right after joining, well under 100 ms have passed, so this tick leaves Ben without a
        // team.
        tickAfter(0);
        assertNull(teamOf("Ben"));
        // Sleeping 150 ms takes him past the 100 ms timeout, so this tick moves him into the AFK
        // team.
        tickAfter(150);
        assertEquals("IDLETAB_AFK", teamOf("Ben"));
    }

    @Test
    void movingTurningOrChattingEndsAfk() throws Exception {
        start(DEFAULTS);
        type("team add green");
        type("team join green Cy");
        // All three go AFK by hand first; Cy was also in green, so ending AFK should give that
        // team back.
        for (String name : new String[] {"Cy", "Cal", "Cas"}) {
            type("join " + name);
            type(name + ": /afk");
        }
        // These two changes are too small to count: the test needs the movement threshold to lie
        // above 0.0005 blocks and the turning threshold above 0.4 degrees.
        type("move Cy 0.0005 0 0");
        type("turn Cal 0.4 0");
        tickAfter(0);
        assertEquals("IDLETAB_AFK", teamOf("Cy"), "a move of 0.0005 blocks is not activity");
        assertEquals("IDLETAB_AFK", teamOf("Cal"), "a turn of 0.4 degrees is not activity");

        // A move of 1 block, a turn of 1 on the other angle and a chat line without a slash each
        // count as activity.
        type("move Cy 1 0 0");
        type("turn Cal 0 1");
        type("Cas: hello");
        tickAfter(0);
        // Cy returns to green, while Cal and Cas, who had no team before, are left with none.
        assertEquals("green", teamOf("Cy"));
        assertNull(teamOf("Cal"));
        assertNull(teamOf("Cas"));
    }

    @Test
    void afkListNamesTheAfkPlayers() throws Exception {
        start(DEFAULTS);
        // With nobody AFK the reply is a fixed sentence rather than an empty list.
        assertEquals("No AFK players", type("afk list"));
        type("join Dee");
        type("join Dot");
        type("Dee: /afk");
        type("Dot: /afk");
        String list = type("afk list");
        // The order of the names is not fixed, so both orders are accepted.
        assertTrue(list.equals("AFK players: Dee, Dot") || list.equals("AFK players: Dot, Dee"), list);
        // After Dot switches to French, the same list asked for by her comes back in French.
        type("Dot: /afk language fr");
        assertTrue(type("Dot: /afk list").startsWith("[Dot] Joueurs AFK : "));
    }

    @Test
    void helpIsForPlayersInTheirLanguage() throws Exception {
        start(DEFAULTS);
        type("join Eda");
        // Eda has not chosen a language, so help comes in English.
        assertTrue(type("Eda: /afk help").startsWith("[Eda] /afk — Toggle AFK status"));
        type("Eda: /afk language es");
        assertTrue(type("Eda: /afk help").startsWith("[Eda] /afk — activa/desactiva tu estado AFK"));
        // From the console the command fails, because getPlayerOrException throws when there is no
        // player.
        assertEquals("A player is required to run this command here", type("afk help"));
    }

    @Test
    void opsViewAndChangeTheIdleTimeout() throws Exception {
        start(DEFAULTS);
        // The timeout is shown in seconds, so 30000 ms reads as 30s.
        assertEquals("AFK timeout is currently 30s", type("afk time"));
        // "afk time 5" stores 5000 ms in the config file, which is read back below.
        assertEquals("AFK timeout changed to 5s", type("afk time 5"));
        assertEquals(5000, savedConfig().get("idleTimeoutMs").getAsLong());
        // 0 is refused by the integer argument's floor of 1, before any of the mod's code runs.
        assertEquals("Integer must not be less than 1, found 0", type("afk time 0"));
        type("join Fin");
        // A non-op gets no branch for "time" here, so the dispatcher reports the line as unknown;
        // after op raises her level to 4, the same line shows the 5s set above.
        assertEquals("[Fin] Unknown command: afk time", type("Fin: /afk time"));
        type("op Fin");
        assertEquals("[Fin] AFK timeout is currently 5s", type("Fin: /afk time"));
    }

    @Test
    void opsSwitchKickingOnAndOff() throws Exception {
        start(DEFAULTS);
        // Each "afk kick" flips the flag and saves it at once, as the file check after each call
        // shows.
        assertEquals("AFK kick enabled.", type("afk kick"));
        assertTrue(savedConfig().get("kickEnabled").getAsBoolean());
        assertEquals("AFK kick disabled.", type("afk kick"));
        assertFalse(savedConfig().get("kickEnabled").getAsBoolean());
        type("join Gil");
        // Unlike "afk time", a non-op reaches this command and is refused by it, and the saved
        // flag stays false.
        assertEquals("[Gil] Permission denied.", type("Gil: /afk kick"));
        assertFalse(savedConfig().get("kickEnabled").getAsBoolean());
    }

    @Test
    void kickTimeShowsThePlayersOwnTimeoutElseTheDefault() throws Exception {
        start(DEFAULTS);
        // With no personal timeout, the default of 300000 ms is shown as 300s.
        assertEquals("AFK kick timeout is currently 300s", type("afk kick time"));
        type("join Hana");
        type("op Hana");
        // The console sets Hana's own 2 s timeout, which her own query then shows instead of the
        // default.
        type("afk kick time 2 Hana");
        assertEquals("[Hana] AFK kick timeout is currently 2s", type("Hana: /afk kick time"));
    }

    @Test
    void kickTimeForAllSetsTheDefault() throws Exception {
        start(DEFAULTS);
        // Both "all" and "@all" set the default for everyone; 60 s is saved as 60000 ms, and 45
        // then replaces it.
        assertEquals("Default AFK kick timeout set to 60s for everyone.", type("afk kick time 60 all"));
        assertEquals(60000, savedConfig().get("defaultKickMs").getAsLong());
        assertEquals("Default AFK kick timeout set to 45s for everyone.", type("afk kick time 45 @all"));
        assertEquals("AFK kick timeout is currently 45s", type("afk kick time"));
    }

    @Test
    void kickTimeForAPlayerSetsAndClearsTheirOwnTimeout() throws Exception {
        start(DEFAULTS);
        type("join Ike");
        // The last word is empty, so every offer matches: "all" and the online name Ike.
        assertEquals("Suggestions: all, Ike", type("complete afk kick time 2 "));
        assertEquals("AFK kick timeout for Ike set to 2s.", type("afk kick time 2 Ike"));
        // Personal timeouts are saved under the player's UUID string, so 2 s becomes 2000.
        assertEquals(2000, savedConfig().getAsJsonObject("perPlayerKickMs").get(uuidOf("Ike")).getAsLong());
        // A time of 0 removes the entry, which leaves the map empty.
        assertEquals("Removed AFK kick timeout for Ike.", type("afk kick time 0 Ike"));
        assertEquals(0, savedConfig().getAsJsonObject("perPlayerKickMs").size());
        // A name that no player joined with is rejected.
        assertEquals("Player not found: Nobody", type("afk kick time 2 Nobody"));
        type("join Ivy");
        // A non-op may set only their own timeout: Ivy naming herself works, naming Ike is
        // refused, and "all" needs permission.
        assertEquals("[Ivy] AFK kick timeout for Ivy set to 3s.", type("Ivy: /afk kick time 3 Ivy"));
        assertEquals("[Ivy] You can only change your own kick timeout.", type("Ivy: /afk kick time 3 Ike"));
        assertEquals("[Ivy] Permission denied.", type("Ivy: /afk kick time 3 all"));
    }

    @Test
    void anAfkPlayerIsKickedInTheirLanguageOnceKickingIsOn() throws Exception {
        // The idle and kick timeouts are both 100 ms, and kicking is off.
        start(config(100, false, 100));
        type("join Jan");
        type("Jan: /afk language de");
        // The first 150 ms wait makes Jan AFK; the second takes her past the 100 ms kick timeout,
        // yet nothing is printed while kicking is off.
        tickAfter(150);
        assertEquals("", tickAfter(150), "no kick while kicking is off");
        type("afk kick");
        // Once kicking is switched on, the very next tick kicks her with the German message she
        // chose, and she leaves the player list.
        assertEquals("Jan was kicked: Du wurdest getrennt, weil du AFK warst.", tickAfter(0));
        assertTrue(server.getPlayerList().getPlayers().isEmpty());
    }

    @Test
    void aPersonalKickTimeoutWinsOverTheDefaultUntilCleared() throws Exception {
        // Kicking is on, with a 60 s default.
        start(config(100, true, 60000));
        type("join Kai");
        type("join Kit");
        // Kai keeps a 1 s timeout; Kit's 1 s is cleared again with 0, so she falls back to the 60
        // s default.
        type("afk kick time 1 Kai");
        type("afk kick time 1 Kit");
        type("afk kick time 0 Kit");
        // After 150 ms both are AFK; 1000 ms more brings Kai past 1 s but Kit nowhere near 60 s,
        // so only Kai is kicked, in English, and Kit stays in the AFK team.
        tickAfter(150);
        assertEquals("Kai was kicked: You were disconnected for being AFK.", tickAfter(1000));
        assertEquals("IDLETAB_AFK", teamOf("Kit"));
    }

    @Test
    void languageShowsTheCurrentOne() throws Exception {
        start(DEFAULTS);
        type("join Lou");
        // A player who never chose a language is shown english.
        assertEquals("[Lou] Current language: english", type("Lou: /afk language"));
    }

    @Test
    void languageListNamesTheSupportedLanguages() throws Exception {
        start(DEFAULTS);
        // The ten names come in this fixed order.
        assertEquals("Supported languages: english, french, spanish, italian, german, portuguese, russian, "
                + "japanese, korean, polish", type("afk language list"));
    }

    @Test
    void choosingALanguageIsConfirmedUsedAndSaved() throws Exception {
        start(DEFAULTS);
        type("join Mia");
        // The confirmation is already in French, and later messages such as the one from /afk use
        // French too.
        assertEquals("[Mia] [AFK-STATUS] Langue définie sur le français.", type("Mia: /afk language fr"));
        assertEquals("[Mia] Vous êtes maintenant AFK", type("Mia: /afk"));
        // The choice is saved as the player's UUID mapped to the full name "french", even though
        // "fr" was typed.
        String saved = Files.readString(LANGS);
        assertTrue(saved.contains("\"" + uuidOf("Mia") + "\": \"french\""), saved);

        // An unknown name is refused with the supported list, in her French, and the file is left
        // as it was.
        assertTrue(type("Mia: /afk language klingon").startsWith("[Mia] Langues supportées: english, french"));
        assertEquals(saved, Files.readString(LANGS));
        // Completion keeps only the names that start with the typed "j".
        assertEquals("Suggestions: japanese", type("complete afk language j"));
    }

    @Test
    void teamsAreCleanedUpAtLoginLogoutAndStop() throws Exception {
        start(DEFAULTS);
        // Ned is put in the AFK team by name before he joins; when he logs in, the mod takes him
        // out of it.
        type("team add IDLETAB_AFK");
        type("team join IDLETAB_AFK Ned");
        type("join Ned");
        assertNull(teamOf("Ned"));

        type("team add blue");
        type("team join blue Ola");
        type("team join blue Pat");
        type("join Ola");
        type("join Pat");
        type("Ola: /afk");
        type("Pat: /afk");
        // Ola leaves while AFK and is returned to blue.
        type("leave Ola");
        assertEquals("blue", teamOf("Ola"));
        // The scoreboard is kept because stop() clears the server field; stopping while Pat is
        // still AFK must also return him to blue, and the @AfterEach stop that follows finds no
        // server and only restores System.out.
        Scoreboard scoreboard = server.getScoreboard();
        stop();
        assertEquals("blue", scoreboard.getPlayersTeam("Pat").getName());
    }
}
