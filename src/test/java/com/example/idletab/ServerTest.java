package com.example.idletab;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts the stand-in server in the tests' game folder (target/game) and types lines at its
 * console. The mod's state is static, so within one test class it outlives a restart; surefire
 * gives each test class a JVM of its own.
 */
abstract class ServerTest {
    static final Path CONFIG = Path.of("config", "idletab-config.json");
    static final Path LANGS = Path.of("config", "idletab-player-langs.json");

    MinecraftServer server;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static String config(long idleTimeoutMs, boolean kickEnabled, long defaultKickMs) {
        return "{\"idleTimeoutMs\": " + idleTimeoutMs + ", \"kickEnabled\": " + kickEnabled
                + ", \"defaultKickMs\": " + defaultKickMs + ", \"perPlayerKickMs\": {}}";
    }

    /** Writes the config file (none when null) and starts a server; returns what it printed. */
    String start(String config) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
        if (config != null)
            Files.writeString(CONFIG, config);
        System.setOut(new PrintStream(out, true, UTF_8));
        out.reset();
        server = new MinecraftServer();
        server.start();
        return out.toString(UTF_8).trim();
    }

    /** Types one console line; returns what the server printed for it. */
    String type(String line) {
        out.reset();
        server.runLine(line);
        return out.toString(UTF_8).trim();
    }

    /** Waits, then runs one tick; returns what the server printed during it. */
    String tickAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        out.reset();
        server.tick();
        return out.toString(UTF_8).trim();
    }

    String uuidOf(String name) {
        return server.getPlayerList().getPlayerByName(name).getUUID().toString();
    }

    String teamOf(String name) {
        PlayerTeam team = server.getScoreboard().getPlayersTeam(name);
        return team == null ? null : team.getName();
    }

    @AfterEach
    void stop() {
        if (server != null)
            server.runLine("stop");
        server = null;
        System.setOut(console);
    }
}
