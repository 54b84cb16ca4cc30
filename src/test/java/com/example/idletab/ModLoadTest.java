/*
 * Starts the server with no config file and no saved languages, and checks that the mod announces
 * itself during the start and writes its default settings. It then restarts with a language file
 * written by hand, to show that saved choices are read at start.
 */
package com.example.idletab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ModLoadTest extends ServerTest {

    @Test
    void serverStartLoadsTheModWritesDefaultsAndReadsSavedLanguages() throws Exception {
        // With no earlier language file, only the file written below can make Alice's reply
        // German.
        Files.deleteIfExists(LANGS);
        String printed = start(null);
        assertTrue(printed.contains("[AFK Status] initialized successfully."), printed);
        // The mod's line appears before "Server started", which start() prints after loading mods
        // and registering commands.
        assertTrue(printed.endsWith("Server started"), printed);
        JsonObject config = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals(30000, config.get("idleTimeoutMs").getAsLong());
        assertEquals(false, config.get("kickEnabled").getAsBoolean());
        assertEquals(300000, config.get("defaultKickMs").getAsLong());
        assertEquals(0, config.getAsJsonObject("perPlayerKickMs").size());

        type("join Alice");
        String uuid = server.getPlayerList().getPlayerByName("Alice").getUUID().toString();
        stop();
        // The file is written while the server is stopped and keyed by the UUID seen before, which
        // stays the same across restarts; the next start reads it.
        Files.writeString(LANGS, "{\"" + uuid + "\": \"german\"}");
        start(null);
        type("join Alice");
        assertEquals("[Alice] Du bist jetzt AFK", type("Alice: /afk"));
    }
}
