package com.example.idletab;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for looking up online players and for storing per-player language keys in a JSON
 * file in the config directory.
 */
public class IdleTabServerUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Path LANG_FILE = FMLPaths.CONFIGDIR.get().resolve("idletab-player-langs.json");

    /**
     * Retrieves a list of all currently online players.
     * @return A collection of online ServerPlayer objects.
     */
    public static Collection<ServerPlayer> getOnlinePlayers() {
        // no server running -> empty list
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The empty case is an immutable List.of(), so callers should treat either result as
        // read-only.
        return server != null ? server.getPlayerList().getPlayers() : List.of();
    }

    /**
     * Retrieves a specific ServerPlayer by their UUID.
     * @param uuid The UUID of the player.
     * @return The ServerPlayer object, or null if not found or no server is running.
     */
    public static ServerPlayer getPlayerByUUID(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        // Returns null when that player is not currently online.
        return server.getPlayerList().getPlayer(uuid);
    }

    /**
     * Retrieves the player's name from their UUID.
     * @param uuid The UUID of the player.
     * @return The player's name, or null if not found or no server is running.
     */
    public static String getPlayerName(UUID uuid) {
        ServerPlayer player = getPlayerByUUID(uuid);
        return player != null ? player.getScoreboardName() : null;
    }

    /**
     * Logs an error together with its throwable.
     */
    public static void logError(String message, Throwable t) {
        LOGGER.error(message, t);
    }

    /**
     * Save the map of player UUID -> language key to disk (synchronized to avoid races).
     */
    public static synchronized void savePlayerLanguages(Map<UUID, String> map) {
        try {
            Files.createDirectories(LANG_FILE.getParent());
            Map<String, String> asStrings = new HashMap<>();
            for (Map.Entry<UUID, String> e : map.entrySet()) {
                // A null UUID key would throw on toString, and a null value has no useful
                // language, so such entries are dropped.
                if (e.getKey() == null || e.getValue() == null) continue;
                asStrings.put(e.getKey().toString(), e.getValue());
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(asStrings);
            // The whole map is rewritten each time; the file holds only what this call passed in.
            Files.writeString(LANG_FILE, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logError("IdleTab: failed to save player languages to " + LANG_FILE, e);
        }
    }

    /**
     * Load player languages from disk and return a new HashMap<UUID,String>.
     * If the file doesn't exist returns an empty map.
     */
    public static synchronized Map<UUID, String> loadPlayerLanguages() {
        Map<UUID, String> out = new HashMap<>();
        try {
            // A missing file is the normal first-run case and gives an empty map rather than an
            // error.
            if (!Files.exists(LANG_FILE)) return out;
            String json = Files.readString(LANG_FILE, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> asStrings = new Gson().fromJson(json, type);
            // Gson returns null when the file content is empty, so this guards the loop below.
            if (asStrings == null) return out;
            for (Map.Entry<String, String> e : asStrings.entrySet()) {
                try {
                    // A key that is not a valid UUID is skipped without stopping the rest of the
                    // entries from loading.
                    UUID id = UUID.fromString(e.getKey());
                    out.put(id, e.getValue());
                } catch (IllegalArgumentException ignored) {
                    // skip invalid uuid keys
                }
            }
        } catch (IOException e) {
            logError("IdleTab: failed to load player languages from " + LANG_FILE, e);
        }
        return out;
    }
}
