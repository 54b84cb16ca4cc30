/*
 * Checks how the mod reads a config file it did not write. Values given by hand take effect at
 * start, keys left out keep the values from the previous start in the same JVM, bad per-player
 * entries are dropped one by one, and a file that fails to parse changes nothing. Per-player keys
 * need real UUIDs, so uuids first joins the players on a throwaway start.
 */
package com.example.idletab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsTest extends ServerTest {

    /** The players' UUIDs, which stay the same across restarts. */
    private String[] uuids(String... names) throws Exception {
        // start(null) deletes any config, so this start needs no particular settings.
        start(null);
        String[] uuids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            type("join " + names[i]);
            uuids[i] = uuidOf(names[i]);
        }
        stop();
        return uuids;
    }

    @Test
    void settingsWrittenByHandAreInForceAfterTheStart() throws Exception {
        String quinn = uuids("Quinn")[0];
        // 7000 ms and 9000 ms read back as 7s and 9s, and Quinn's 4000 ms as 4s; because kicking
        // starts on, one "afk kick" turns it off.
        start("{\"idleTimeoutMs\": 7000, \"kickEnabled\": true, \"defaultKickMs\": 9000, "
                + "\"perPlayerKickMs\": {\"" + quinn + "\": 4000}}");
        assertEquals("AFK timeout is currently 7s", type("afk time"));
        assertEquals("AFK kick timeout is currently 9s", type("afk kick time"));
        type("join Quinn");
        type("op Quinn");
        assertEquals("[Quinn] AFK kick timeout is currently 4s", type("Quinn: /afk kick time"));
        assertEquals("AFK kick disabled.", type("afk kick"));
    }

    @Test
    void missingKeysKeepTheirValuesAndBadPerPlayerEntriesAreSkipped() throws Exception {
        String[] uuid = uuids("Rae", "Sol", "Tia");
        // Sets a known 8000 ms idle timeout, which the next start should keep because its file
        // leaves that key out.
        start(config(8000, false, 300000));
        // Of the four entries only Tia's 3000 survives: a key that is not a UUID, a value that is
        // not a number and a time of 0 are all skipped, so Rae and Sol fall back to the new 20 s
        // default.
        start("{\"defaultKickMs\": 20000, \"perPlayerKickMs\": {\"not-a-uuid\": 5000, \"" + uuid[0] + "\": \"soon\", \""
                + uuid[1] + "\": 0, \"" + uuid[2] + "\": 3000}}");
        assertEquals("AFK timeout is currently 8s", type("afk time"));
        for (String name : new String[] {"Rae", "Sol", "Tia"}) {
            type("join " + name);
            type("op " + name);
        }
        assertEquals("[Rae] AFK kick timeout is currently 20s", type("Rae: /afk kick time"));
        assertEquals("[Sol] AFK kick timeout is currently 20s", type("Sol: /afk kick time"));
        assertEquals("[Tia] AFK kick timeout is currently 3s", type("Tia: /afk kick time"));
    }

    @Test
    void aConfigThatCannotBeReadLeavesTheValuesInForce() throws Exception {
        start(config(8000, false, 300000));
        // JSON that is cut off and a value of the wrong type both leave the 8s from the previous
        // start in force.
        start("{\"idleTimeoutMs\": 5000, \"kickEnabled\": tru");
        assertEquals("AFK timeout is currently 8s", type("afk time"));
        start("{\"idleTimeoutMs\": \"soon\"}");
        assertEquals("AFK timeout is currently 8s", type("afk time"));
    }
}
