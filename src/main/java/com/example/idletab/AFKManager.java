/*
 * Watches every online player on the logical server and moves anyone idle past a configurable
 * timeout into a shared scoreboard team whose members get a grey "[AFK] " prefix. Position and
 * rotation are checked at the end of each player tick, and chat also counts as activity. Either
 * one puts the player back in the team they had before. The server tick loop decides who becomes
 * AFK and, when kicking is enabled, disconnects players who stay AFK past a default or per-player
 * threshold. All state is static and shared through concurrent maps keyed by player UUID: tracking
 * data, AFK start times, per-player kick times and language choices. Settings are persisted as
 * JSON, language choices through IdleTabServerUtils, and localized strings are chosen by
 * normalized language key.
 */
package com.example.idletab;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = IdleTabMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AFKManager {

    // ---- Config & state ----
    private static volatile long idleTimeoutMs = 30000; // 30s default
    /**
     * Resolved once when the class loads; loadConfig reads this file, and each saveConfig call
     * rewrites it in full from the current fields.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("idletab-config.json");

    /**
     * This name is the only link between the in-memory AFK flags and the scoreboard, which
     * outlives a session. Login and restoreOriginalTeam both compare a player's current team
     * against it before touching membership.
     */
    private static final String AFK_TEAM_NAME = "IDLETAB_AFK";
    /**
     * Set as the team's player prefix on every applyAfkTeam call, so it applies to all members of
     * the AFK team rather than to one player.
     */
    private static final Component AFK_PREFIX = Component.literal("[AFK] ").withStyle(ChatFormatting.GRAY);

    // movement/activity tracking (memory only)
    private static final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();

    // Tracks when a player entered AFK state (memory only)
    private static final Map<UUID, Long> playerAfkSince = new ConcurrentHashMap<>();

    // per-player language (manual choices are persisted via IdleTabServerUtils)
    private static final Map<UUID, String> manualLang = new ConcurrentHashMap<>(); // manual overrides
    /**
     * getPlayerLanguage consults this map only after manualLang has no usable entry.
     */
    private static final Map<UUID, String> autoLang = new ConcurrentHashMap<>(); // auto-detected, never filled here

    // supported languages
    private static final List<String> SUPPORTED_LANGS = List.of(
            "english", "french", "spanish", "italian", "german", "portuguese", "russian",
            "japanese", "korean", "polish");

    // ---- Public language accessors ----
    public static void setPlayerLanguage(UUID playerId, String langKey) {
        // A null id is ignored, and nothing is saved.
        if (playerId == null)
            return;
        // A null key removes the manual choice, so getPlayerLanguage falls back to autoLang and
        // then to English. The remaining map is still persisted.
        if (langKey == null) {
            manualLang.remove(playerId);
            IdleTabServerUtils.savePlayerLanguages(manualLang);
            return;
        }
        // Unsupported keys are stored as English. For example, " FR " normalizes to "french" and
        // is kept, while "dutch" passes through normalization unchanged, is not in
        // SUPPORTED_LANGS, and becomes "english".
        langKey = normalizeLangKey(langKey);
        if (!SUPPORTED_LANGS.contains(langKey))
            langKey = "english";
        // Every change rewrites the whole persisted map, not just this player's entry.
        manualLang.put(playerId, langKey);
        IdleTabServerUtils.savePlayerLanguages(manualLang);
    }

    // Loads persisted manual language choices
    public static void loadSavedPlayerLanguages() {
        // Throwable is caught so that an unreadable save cannot stop the caller. The failure is
        // only logged, and the current choices stay as they are.
        try {
            Map<UUID, String> loaded = IdleTabServerUtils.loadPlayerLanguages();
            // A null or empty result leaves manualLang untouched, so an empty save never wipes
            // choices already in memory. Otherwise the loaded map fully replaces the current one.
            if (loaded != null && !loaded.isEmpty()) {
                manualLang.clear();
                manualLang.putAll(loaded);
            }
        } catch (Throwable t) {
            IdleTabServerUtils.logError("IdleTab: error while loading saved player languages", t);
        }
    }

    /**
     * Only keys present in the file overwrite fields, so a partial file keeps the built-in
     * defaults for the rest (30000 ms idle, kick off, 300000 ms kick). A missing file is created
     * from the current values.
     */
    public static void loadConfig() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                // If the root is not a JSON object, or a value has the wrong type, a
                // RuntimeException is thrown and caught below. Any fields assigned before that
                // point keep their new values.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("idleTimeoutMs"))
                    idleTimeoutMs = json.get("idleTimeoutMs").getAsLong();
                if (json.has("kickEnabled"))
                    kickEnabled = json.get("kickEnabled").getAsBoolean();
                if (json.has("defaultKickMs"))
                    defaultKickMs = json.get("defaultKickMs").getAsLong();
                // The per-player map is cleared only when the key exists, so a file without it
                // keeps entries already in memory.
                if (json.has("perPlayerKickMs")) {
                    JsonObject obj = json.getAsJsonObject("perPlayerKickMs");
                    perPlayerKickMs.clear();
                    for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                        // Each entry is parsed on its own. A key that is not a UUID or a value
                        // that is not a number is skipped silently, and zero or negative values
                        // are dropped, matching setPlayerKickTimeout, which treats them as
                        // removal.
                        try {
                            UUID id = UUID.fromString(entry.getKey());
                            long val = entry.getValue().getAsLong();
                            if (val > 0)
                                perPlayerKickMs.put(id, val);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Read and parse errors are logged and never rethrown, so startup continues with
                // whatever values were set.
                IdleTabServerUtils.logError("Impossible de lire le fichier de config IdleTab", e);
            }
        } else {
            // sauvegarder config default
            saveConfig();
        }
    }

    /**
     * Lookup order is manual choice, then auto-detected key, then "english". Blank strings count
     * as absent at each step.
     */
    public static String getPlayerLanguage(UUID playerId) {
        if (playerId == null)
            return "english";
        String manual = manualLang.get(playerId);
        if (manual != null && !manual.isBlank())
            return manual;
        String auto = autoLang.get(playerId);
        if (auto != null && !auto.isBlank())
            return auto;
        return "english";
    }

    /**
     * List.of gives an unmodifiable list, so callers can read it but any attempt to change it
     * throws.
     */
    public static List<String> getSupportedLangs() {
        return SUPPORTED_LANGS;
    }

    /**
     * Produces "english, french, spanish, …" in declaration order. trSupportedLanguages embeds it
     * in every translation.
     */
    public static String supportedLangsDisplay() {
        return String.join(", ", SUPPORTED_LANGS);
    }

    // Normalize variations to canonical keys
    public static String normalizeLangKey(String input) {
        // Trimming and lowercasing with Locale.ROOT keeps matching independent of the server's
        // default locale. For example, " Ja " becomes "ja" and then "japanese".
        if (input == null)
            return "english";
        String lower = input.trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "fr", "french" -> "french";
            case "es", "es_es", "spanish" -> "spanish";
            case "it", "italian" -> "italian";
            case "de", "german" -> "german";
            case "pt", "portuguese" -> "portuguese";
            case "ru", "russian" -> "russian";
            case "ja", "japanese", "jap" -> "japanese";
            case "ko", "korean" -> "korean";
            case "pl", "polish" -> "polish";
            case "en", "english" -> "english";
            // An unknown key is returned as typed, so that /afk language can refuse it; the
            // translations and setPlayerLanguage still fall back to English for it.
            default -> lower;
        };
    }

    // Mapping client lang like "en_US" -> supported key
    public static String mapClientLangToKey(String clientLangCode) {
        // Matching is by prefix on the lowercased code without trimming. For example, "fr_ca" maps
        // to "french", while "nl_nl" and any other unmatched code map to "english". The two-letter
        // prefixes do not overlap, so the order of the checks does not change the result.
        if (clientLangCode == null)
            return "english";
        String lower = clientLangCode.toLowerCase(Locale.ROOT);
        if (lower.startsWith("en"))
            return "english";
        if (lower.startsWith("fr"))
            return "french";
        if (lower.startsWith("es"))
            return "spanish";
        if (lower.startsWith("it"))
            return "italian";
        if (lower.startsWith("de"))
            return "german";
        if (lower.startsWith("pt"))
            return "portuguese";
        if (lower.startsWith("ru"))
            return "russian";
        if (lower.startsWith("ja"))
            return "japanese";
        if (lower.startsWith("ko"))
            return "korean";
        if (lower.startsWith("pl"))
            return "polish";
        return "english";
    }

    // ---- Translations ----
    public static String getHelpText(String langKey) {
        // Normalizing first lets short codes such as "de" pick the German text. Any key that is
        // still unmatched falls to the English default.
        if (langKey == null)
            langKey = "english";
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> """
                        /afk — active ou désactive votre statut AFK
                        /afk help — affiche cette aide
                        /afk list — affiche la liste des AFK
                        /afk time <s> — change le délai AFK (admin seulement)
                        /afk language <lang> — change la langue (ex: english, french)""";
            case "spanish" -> """
                        /afk — activa/desactiva tu estado AFK
                        /afk help — muestra esta ayuda
                        /afk list — lista los jugadores AFK
                        /afk time <s> — cambia el tiempo AFK (solo admin)
                        /afk language <lang> — cambia el idioma (ej: english, spanish)""";
            case "italian" -> """
                        /afk — attiva/disattiva lo stato AFK
                        /afk help — mostra questo aiuto
                        /afk list — elenco giocatori AFK
                        /afk time <s> — cambia il timeout AFK (solo admin)
                        /afk language <lang> — cambia lingua (es: english, italian)""";
            case "german" -> """
                        /afk — AFK-Status umschalten
                        /afk help — diese Hilfe anzeigen
                        /afk list — Liste der AFK-Spieler
                        /afk time <s> — AFK-Timeout ändern (nur Admin)
                        /afk language <lang> — Sprache ändern (z.B. english, german)""";
            case "portuguese" -> """
                        /afk — alterna estado AFK
                        /afk help — mostra esta ajuda
                        /afk list — lista jogadores AFK
                        /afk time <s> — altera tempo AFK (apenas admin)
                        /afk language <lang> — muda o idioma (ex: english, portuguese)""";
            case "russian" -> """
                        /afk — включить/отключить статус AFK
                        /afk help — показать эту помощь
                        /afk list — список AFK игроков
                        /afk time <s> — изменить время AFK (только админ)
                        /afk language <lang> — сменить язык (напр.: english, russian)""";
            case "japanese" -> """
                        /afk — AFK 状態を切り替えます
                        /afk help — ヘルプを表示
                        /afk list — AFK プレイヤー一覧
                        /afk time <s> — AFK タイムアウトを変更 (管理者のみ)
                        /afk language <lang> — 言語を変更 (例: english, japanese)""";
            case "korean" -> """
                        /afk — AFK 상태 전환
                        /afk help — 도움말 표시
                        /afk list — AFK 플레이어 목록
                        /afk time <s> — AFK 시간 변경 (관리자만)
                        /afk language <lang> — 언어 변경 (예: english, korean)""";
            case "polish" -> """
                        /afk — włącz/wyłącz status AFK
                        /afk help — pokaż pomoc
                        /afk list — lista graczy AFK
                        /afk time <s> — zmień timeout AFK (tylko admin)
                        /afk language <lang> — zmień język (np. english, polish)""";
            default -> """
                        /afk — Toggle AFK status
                        /afk help — Show this help
                        /afk list — List AFK players
                        /afk time <s> — Change AFK timeout (Admin only)
                        /afk language <lang> — change language (eg: english, french)""";
        };
    }

    /**
     * Like the other tr* methods, it normalizes its own argument, so callers may pass raw input or
     * canonical keys. Unmatched keys get English.
     */
    public static String trNowAfk(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Vous êtes maintenant AFK";
            case "spanish" -> "Ahora estás AFK";
            case "italian" -> "Sei ora AFK";
            case "german" -> "Du bist jetzt AFK";
            case "portuguese" -> "Você agora está AFK";
            case "russian" -> "Вы теперь AFK";
            case "japanese" -> "あなたはAFKになりました";
            case "korean" -> "이제 AFK 상태입니다";
            case "polish" -> "Jesteś teraz AFK";
            default -> "You are now AFK";
        };
    }

    public static String trNoLongerAfk(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Vous n'êtes plus AFK";
            case "spanish" -> "Ya no estás AFK";
            case "italian" -> "Non sei più AFK";
            case "german" -> "Du bist nicht mehr AFK";
            case "portuguese" -> "Você não está mais AFK";
            case "russian" -> "Вы больше не AFK";
            case "japanese" -> "AFK状態が解除されました";
            case "korean" -> "더 이상 AFK 상태가 아닙니다";
            case "polish" -> "Już nie jesteś AFK";
            default -> "You are no longer AFK";
        };
    }

    public static String trNoAfkPlayers(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Aucun joueur AFK";
            case "spanish" -> "Ningún jugador AFK";
            case "italian" -> "Nessun giocatore AFK";
            case "german" -> "Keine AFK-Spieler";
            case "portuguese" -> "Nenhum jogador AFK";
            case "russian" -> "Нет AFK игроков";
            case "japanese" -> "AFK プレイヤーはいません";
            case "korean" -> "AFK 플레이어가 없습니다";
            case "polish" -> "Brak graczy AFK";
            default -> "No AFK players";
        };
    }

    /**
     * Names are joined with ", " in the order given. An empty list yields the label alone.
     */
    public static String trAfkPlayersList(String langKey, List<String> names) {
        langKey = normalizeLangKey(langKey);
        String joined = String.join(", ", names);
        return switch (langKey) {
            case "french" -> "Joueurs AFK : " + joined;
            case "spanish" -> "Jugadores AFK: " + joined;
            case "italian" -> "Giocatori AFK: " + joined;
            case "german" -> "AFK-Spieler: " + joined;
            case "portuguese" -> "Jogadores AFK: " + joined;
            case "russian" -> "AFK игроки: " + joined;
            case "japanese" -> "AFK プレイヤー: " + joined;
            case "korean" -> "AFK 플레이어: " + joined;
            case "polish" -> "Gracze AFK: " + joined;
            default -> "AFK players: " + joined;
        };
    }

    /**
     * The seconds value is inserted exactly as passed, so any conversion from the stored
     * milliseconds is up to the caller.
     */
    public static String trIdleTimeoutChanged(String langKey, int seconds) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Temps AFK changé à " + seconds + "s";
            case "spanish" -> "Tiempo AFK cambiado a " + seconds + "s";
            case "italian" -> "Timeout AFK cambiato a " + seconds + "s";
            case "german" -> "AFK-Timeout geändert auf " + seconds + "s";
            case "portuguese" -> "Tempo AFK alterado para " + seconds + "s";
            case "russian" -> "Время AFK изменено на " + seconds + "s";
            case "japanese" -> "AFK タイムアウトが " + seconds + "秒 に変更されました";
            case "korean" -> "AFK 시간 제한이 " + seconds + "초로 변경되었습니다";
            case "polish" -> "Czas AFK zmieniony na " + seconds + "s";
            default -> "AFK timeout changed to " + seconds + "s";
        };
    }

    /**
     * The language list is always shown with the English key names, whatever the message language.
     */
    public static String trSupportedLanguages(String langKey) {
        langKey = normalizeLangKey(langKey);
        String list = supportedLangsDisplay();
        return switch (langKey) {
            case "french" -> "Langues supportées: " + list;
            case "spanish" -> "Idiomas soportados: " + list;
            case "italian" -> "Lingue supportate: " + list;
            case "german" -> "Unterstützte Sprachen: " + list;
            case "portuguese" -> "Línguas suportadas: " + list;
            case "russian" -> "Поддерживаемые языки: " + list;
            case "japanese" -> "サポートされている言語: " + list;
            case "korean" -> "지원되는 언어: " + list;
            case "polish" -> "Obsługiwane języki: " + list;
            default -> "Supported languages: " + list;
        };
    }

    /**
     * Unlike its neighbours, this one matches lang exactly as given, without normalizing. A code
     * such as "fr", or any key that is not lowercase and canonical, therefore gets the English
     * text.
     */
    public static String trCurrentLanguage(String lang, String currentLangKey) {
        return switch (lang) {
            case "french" -> "Langue actuelle : " + currentLangKey;
            case "spanish" -> "Idioma actual: " + currentLangKey;
            case "italian" -> "Lingua attuale: " + currentLangKey;
            case "german" -> "Aktuelle Sprache: " + currentLangKey;
            case "portuguese" -> "Idioma atual: " + currentLangKey;
            case "russian" -> "Текущий язык: " + currentLangKey;
            case "japanese" -> "現在の言語: " + currentLangKey;
            case "korean" -> "현재 언어: " + currentLangKey;
            case "dutch" -> "Huidige taal: " + currentLangKey;
            case "polish" -> "Aktualny język: " + currentLangKey;
            default -> "Current language: " + currentLangKey;
        };
    }

    /**
     * The confirmation is phrased in the newly chosen language itself, so normalizing here turns
     * input like "ES" into the Spanish sentence.
     */
    public static String trLanguageSetConfirmation(String normalizedLangKey) {
        normalizedLangKey = normalizeLangKey(normalizedLangKey);
        return switch (normalizedLangKey) {
            case "french" -> "[AFK-STATUS] Langue définie sur le français.";
            case "spanish" -> "[AFK-STATUS] Idioma establecido en español.";
            case "italian" -> "[AFK-STATUS] Lingua impostata su italiano.";
            case "german" -> "[AFK-STATUS] Sprache auf Deutsch gesetzt.";
            case "portuguese" -> "[AFK-STATUS] Idioma definido para português.";
            case "russian" -> "[AFK-STATUS] Язык установлен на русский.";
            case "japanese" -> "[AFK-STATUS] 言語を日本語に設定しました。";
            case "korean" -> "[AFK-STATUS] 언어가 한국어로 설정되었습니다.";
            case "polish" -> "[AFK-STATUS] Język ustawiony na polski.";
            default -> "[AFK-STATUS] Language set to English.";
        };
    }

    /**
     * Chooses between the two private helpers below. Each helper normalizes again, which leaves an
     * already canonical key unchanged.
     */
    public static String trKickToggled(String langKey, boolean enabled) {
        langKey = normalizeLangKey(langKey);
        return enabled ? trKickEnabled(langKey) : trKickDisabled(langKey);
    }

    private static String trKickEnabled(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Déconnexion AFK activée.";
            case "spanish" -> "Desconexión por AFK activada.";
            case "italian" -> "Disconnessione AFK attivata.";
            case "german" -> "AFK-Abwurf aktiviert.";
            case "portuguese" -> "Desconexão por AFK ativada.";
            case "russian" -> "Автоматическое отключение AFK включено.";
            case "japanese" -> "AFK キックが有効になりました。";
            case "korean" -> "AFK 강제 종료가 활성화되었습니다.";
            case "polish" -> "Automatyczne wyrzucanie AFK włączone.";
            default -> "AFK kick enabled.";
        };
    }

    private static String trKickDisabled(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Déconnexion AFK désactivée.";
            case "spanish" -> "Desconexión por AFK desactivada.";
            case "italian" -> "Disconnessione AFK disattivata.";
            case "german" -> "AFK-Abwurf deaktiviert.";
            case "portuguese" -> "Desconexão por AFK desativada.";
            case "russian" -> "Автоматическое отключение AFK отключено.";
            case "japanese" -> "AFK キックが無効になりました。";
            case "korean" -> "AFK 강제 종료가 비활성화되었습니다.";
            case "polish" -> "Automatyczne wyrzucanie AFK wyłączone.";
            default -> "AFK kick disabled.";
        };
    }

    /**
     * Seconds are shown as passed, typically derived from the stored millisecond kick timeout.
     */
    public static String trCurrentKickTimeout(String langKey, int seconds) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Délai de kick AFK actuel : " + seconds + "s";
            case "spanish" -> "Tiempo de kick AFK actual: " + seconds + "s";
            case "italian" -> "Timeout di kick AFK attuale: " + seconds + "s";
            case "german" -> "Aktuelle AFK-Kick-Zeit: " + seconds + "s";
            case "portuguese" -> "Tempo de kick AFK atual: " + seconds + "s";
            case "russian" -> "Текущее время до кика AFK: " + seconds + "s";
            case "japanese" -> "現在の AFK キックタイムアウト: " + seconds + "秒";
            case "korean" -> "현재 AFK 강제 종료 시간: " + seconds + "초";
            case "polish" -> "Aktualny czas przed kickiem AFK: " + seconds + "s";
            default -> "AFK kick timeout is currently " + seconds + "s";
        };
    }

    /**
     * Reports a change to the default threshold used by onServerTick for players without their own
     * value.
     */
    public static String trKickSetForAll(String langKey, int seconds) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Délai de kick AFK par défaut défini à " + seconds + "s pour tous.";
            case "spanish" -> "Tiempo de kick AFK por defecto establecido en " + seconds + "s para todos.";
            case "italian" -> "Timeout di kick AFK predefinito impostato su " + seconds + "s per tutti.";
            case "german" -> "Standard-AFK-Kick-Zeit auf " + seconds + "s gesetzt.";
            case "portuguese" -> "Tempo padrão de kick AFK definido para " + seconds + "s para todos.";
            case "russian" -> "Стандартное время кика AFK установлено на " + seconds + "с для всех.";
            case "japanese" -> "デフォルトのAFKキックタイムアウトが全員に" + seconds + "秒に設定されました。";
            case "korean" -> "기본 AFK 킥 시간이 모두에게 " + seconds + "초로 설정되었습니다.";
            case "polish" -> "Domyślny czas kicka AFK ustawiony na " + seconds + "s dla wszystkich.";
            default -> "Default AFK kick timeout set to " + seconds + "s for everyone.";
        };
    }

    /**
     * The player name is placed before the phrase in Japanese and Korean and inside it in the
     * other languages.
     */
    public static String trKickSetForPlayer(String langKey, String playerName, int seconds) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Délai de kick AFK de " + playerName + " défini à " + seconds + "s.";
            case "spanish" -> "Tiempo de kick AFK de " + playerName + " establecido en " + seconds + "s.";
            case "italian" -> "Timeout di kick AFK per " + playerName + " impostato su " + seconds + "s.";
            case "german" -> "AFK-Kick-Zeit für " + playerName + " auf " + seconds + "s gesetzt.";
            case "portuguese" -> "Tempo de kick AFK de " + playerName + " definido para " + seconds + "s.";
            case "russian" -> "Время кика AFK для " + playerName + " установлено на " + seconds + "с.";
            case "japanese" -> playerName + "のAFKキックタイムアウトが" + seconds + "秒に設定されました。";
            case "korean" -> playerName + "의 AFK 킥 시간이 " + seconds + "초로 설정되었습니다.";
            case "polish" -> "Czas kicka AFK dla " + playerName + " ustawiony na " + seconds + "s.";
            default -> "AFK kick timeout for " + playerName + " set to " + seconds + "s.";
        };
    }

    /**
     * Confirms removal of a per-player override, after which that player falls back to the default
     * kick threshold.
     */
    public static String trKickRemovedForPlayer(String langKey, String playerName) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Suppression du délai de kick AFK pour " + playerName + ".";
            case "spanish" -> "Eliminado el tiempo de kick AFK para " + playerName + ".";
            case "italian" -> "Timeout di kick AFK per " + playerName + " rimosso.";
            case "german" -> "AFK-Kick-Zeit für " + playerName + " entfernt.";
            case "portuguese" -> "Tempo de kick AFK removido para " + playerName + ".";
            case "russian" -> "Время кика AFK для " + playerName + " удалено.";
            case "japanese" -> playerName + "のAFKキックタイムアウトが削除されました。";
            case "korean" -> playerName + "의 AFK 킥 시간이 제거되었습니다.";
            case "polish" -> "Czas kicka AFK dla " + playerName + " został usunięty.";
            default -> "Removed AFK kick timeout for " + playerName + ".";
        };
    }

    /**
     * onServerTick uses this text as the disconnect reason, chosen by the kicked player's own
     * language.
     */
    public static String trPlayerKickedMessage(String langKey) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Vous avez été déconnecté parce que vous êtes AFK.";
            case "spanish" -> "Se te ha desconectado porque estás AFK.";
            case "italian" -> "Sei stato disconnesso perché sei AFK.";
            case "german" -> "Du wurdest getrennt, weil du AFK warst.";
            case "portuguese" -> "A ligação foi perdida porque estavas away (AFK).";
            case "russian" -> "Соединение было потеряно из-за вашего отсутствия (AFK).";
            case "japanese" -> "接続が切断されたのは、あなたがAFKだったためです。";
            case "korean" -> "당신은 AFK 상태였기 때문에 연결이 끊어졌습니다.";
            case "polish" -> "Połączenie zostało przerwane, ponieważ byłeś nieobecny (AFK).";
            default -> "You were disconnected for being AFK.";
        };
    }

    /**
     * Reports the idle timeout, the inactivity period before a player is marked AFK, as opposed to
     * the kick timeout.
     */
    public static String trCurrentIdleTimeout(String langKey, int seconds) {
        langKey = normalizeLangKey(langKey);
        return switch (langKey) {
            case "french" -> "Temps AFK actuel : " + seconds + "s";
            case "spanish" -> "Tiempo AFK actual: " + seconds + "s";
            case "italian" -> "Timeout AFK attuale: " + seconds + "s";
            case "german" -> "Aktuelles AFK-Timeout: " + seconds + "s";
            case "portuguese" -> "Tempo AFK atual: " + seconds + "s";
            case "russian" -> "Текущее время AFK: " + seconds + "s";
            case "japanese" -> "現在の AFK タイムアウト: " + seconds + "秒";
            case "korean" -> "현재 AFK 시간 제한: " + seconds + "초";
            case "polish" -> "Aktualny czas AFK: " + seconds + "s";
            default -> "AFK timeout is currently " + seconds + "s";
        };
    }

    // ---- Config load/save ----
    public static void saveConfig() {
        // The whole file is rebuilt from the current fields on each call, so every setter that
        // calls this persists all settings together, not just its own.
        JsonObject json = new JsonObject();
        json.addProperty("idleTimeoutMs", idleTimeoutMs);
        json.addProperty("kickEnabled", kickEnabled);
        json.addProperty("defaultKickMs", defaultKickMs);
        JsonObject per = new JsonObject();
        for (Map.Entry<UUID, Long> e : perPlayerKickMs.entrySet()) {
            if (e.getKey() == null || e.getValue() == null)
                continue;
            // UUIDs are written as strings so that loadConfig can read them back with
            // UUID.fromString.
            per.addProperty(e.getKey().toString(), e.getValue());
        }
        json.add("perPlayerKickMs", per);
        // newBufferedWriter truncates an existing file by default. A write error is logged, and
        // the in-memory values stay in effect with no retry.
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
        } catch (IOException e) {
            IdleTabServerUtils.logError("Impossible d'écrire le fichier de config IdleTab", e);
        }
    }

    // ---- Event handlers ----
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent evt) {
        // A fresh Tracked replaces any earlier entry. Each login therefore starts with the player
        // active, with the login position as the movement baseline and the idle clock at now.
        if (evt.getEntity() instanceof ServerPlayer p) {
            Tracked t = new Tracked(p);
            tracked.put(p.getUUID(), t);

            // If the player logs in while still in the AFK team (scoreboard teams are
            // persisted), restore them immediately.
            try {
                MinecraftServer server = p.getServer();
                if (server != null) {
                    Scoreboard scoreboard = server.getScoreboard();
                    // Membership is looked up by scoreboard name, the same key that applyAfkTeam
                    // used to add the player.
                    PlayerTeam current = scoreboard.getPlayersTeam(p.getScoreboardName());
                    if (current != null && AFK_TEAM_NAME.equals(current.getName())) {
                        // A new Tracked has no originalTeamName, so this only takes the player out
                        // of the AFK team. The team they had before is not known in this session,
                        // and they end up with no team.
                        restoreOriginalTeam(p, t);
                        t.isAfk = false;
                        t.lastActiveTime = System.currentTimeMillis();
                        playerAfkSince.remove(p.getUUID());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer p) {
            // The entry is removed first, so tick handlers stop tracking this player. Team
            // restoration happens only if they were flagged AFK, but the AFK start time is cleared
            // in both branches.
            Tracked t = tracked.remove(p.getUUID());
            if (t != null && t.isAfk) {
                restoreOriginalTeam(p, t);
                playerAfkSince.remove(p.getUUID());
            } else {
                // still ensure we remove any recorded afk start
                playerAfkSince.remove(p.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent evt) {
        if (!(evt.getPlayer() instanceof ServerPlayer))
            return;
        ServerPlayer p = evt.getPlayer();
        // computeIfAbsent covers a player who chats before any tick or login handler has created
        // their entry.
        Tracked t = tracked.computeIfAbsent(p.getUUID(), k -> new Tracked(p));
        // Chat counts as activity even without movement, so the idle countdown restarts.
        t.lastActiveTime = System.currentTimeMillis();
        // Leaving AFK through chat does not update the position baseline, so the next tick
        // compares against the position stored before the AFK period.
        if (t.isAfk) {
            t.isAfk = false;
            restoreOriginalTeam(p, t);
            playerAfkSince.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent evt) {
        // Only server-side ticks at the END phase are used, so the position read already reflects
        // this tick's movement.
        if (evt.side.isClient())
            return;
        if (evt.phase != TickEvent.Phase.END)
            return;
        if (!(evt.player instanceof ServerPlayer p))
            return;
        Tracked t = tracked.computeIfAbsent(p.getUUID(), k -> new Tracked(p));

        // Movement is measured against the stored baseline, not the previous tick, so slow drift
        // accumulates. For example, 0.0004 blocks per tick exceeds 1e-3 after three ticks, and
        // then updateFrom resets the baseline.
        boolean moved = (Math.abs(p.getX() - t.lastX) > 1e-3) || (Math.abs(p.getY() - t.lastY) > 1e-3)
                || (Math.abs(p.getZ() - t.lastZ) > 1e-3);
        // Turning by more than half a degree in yaw or pitch counts as activity even when the
        // player's position does not change.
        boolean rotated = (Math.abs(p.getYRot() - t.lastYaw) > 0.5f) || (Math.abs(p.getXRot() - t.lastPitch) > 0.5f);

        // updateFrom also stamps lastActiveTime, so in the AFK branch the idle countdown restarts
        // from now as well.
        if (moved || rotated) {
            t.updateFrom(p);
            if (t.isAfk) {
                t.isAfk = false;
                restoreOriginalTeam(p, t);
                playerAfkSince.remove(p.getUUID());
            } else {
                t.lastActiveTime = System.currentTimeMillis();
            }
        }
    }

    // When server stops, restore any players who are in AFK team
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent ignoredEvt) {
        // Works on a snapshot of the entries and swallows every error, so shutdown is never
        // interrupted. Only players who are flagged AFK and can still be resolved are taken out of
        // the persisted AFK team.
        try {
            for (Map.Entry<UUID, Tracked> e : new ArrayList<>(tracked.entrySet())) {
                UUID id = e.getKey();
                Tracked t = e.getValue();
                if (t == null)
                    continue;
                if (!t.isAfk)
                    continue;
                ServerPlayer p = IdleTabServerUtils.getPlayerByUUID(id);
                if (p != null) {
                    try {
                        restoreOriginalTeam(p, t);
                        t.isAfk = false;
                        playerAfkSince.remove(id);
                    } catch (Throwable ignored2) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent evt) {
        // Runs once per server tick, at the END phase. A single timestamp is shared by every
        // player checked in this pass.
        if (evt.phase != TickEvent.Phase.END)
            return;
        long now = System.currentTimeMillis();
        // Iterates a copy of the entries, so removals made while looping do not affect this pass.
        for (Map.Entry<UUID, Tracked> e : new ArrayList<>(tracked.entrySet())) {
            UUID id = e.getKey();
            Tracked t = e.getValue();
            // Entries whose player cannot be resolved are skipped, so players who are not online
            // are neither marked nor kicked.
            ServerPlayer p = IdleTabServerUtils.getPlayerByUUID(id);
            if (p == null)
                continue;

            // mark AFK after inactivity
            if (!t.isAfk && (now - t.lastActiveTime) >= idleTimeoutMs) {
                t.isAfk = true;
                applyAfkTeam(p, t);
            }

            // kick logic: kick players who are in AFK team for configured timeout
            if (t.isAfk && kickEnabled) {
                // The start is normally recorded by applyAfkTeam. If it is missing, for example
                // because joining the team failed, the kick countdown starts at this tick.
                Long afkStart = playerAfkSince.get(id);
                if (afkStart == null) {
                    // If there's no recorded start, record now
                    playerAfkSince.put(id, System.currentTimeMillis());
                    afkStart = playerAfkSince.get(id);
                }
                // A positive per-player value overrides the default. For example, with a default
                // of 300000 and an override of 60000, the player is kicked 60 s after becoming
                // AFK, about 90 s after their last activity with the 30 s idle timeout.
                long threshold = defaultKickMs;
                Long per = perPlayerKickMs.get(id);
                if (per != null && per > 0)
                    threshold = per;
                // A threshold of zero or less means no kick, which happens when the default is not
                // positive and no override exists.
                if (threshold > 0 && (now - afkStart) >= threshold) {
                    // kick player with localized reason
                    try {
                        String lang = getPlayerLanguage(id);
                        String reason = trPlayerKickedMessage(lang);
                        try {
                            // disconnect, falling back to removing from the player list
                            p.connection.disconnect(Component.literal(reason));
                        } catch (Throwable ignoredInner) {
                            try {
                                // Taking the player off the player list is the fallback when
                                // disconnecting throws. Objects.requireNonNull turns a missing
                                // server into an exception, which is swallowed.
                                Objects.requireNonNull(p.getServer()).getPlayerList().remove(p);
                            } catch (Throwable ignoredInner2) {
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // The start time is cleared even if both kick attempts failed. If the player
                    // is still tracked on the next tick, a new start is recorded and the countdown
                    // begins again.
                    playerAfkSince.remove(id);
                }
            }
        }
    }

    // ---- Public API for commands ----
    public static void setIdleTimeout(long ms) {
        // The value is not validated and is saved at once. With 0, any player who is not AFK is
        // marked on the next server tick, because now − lastActiveTime ≥ 0 always holds.
        idleTimeoutMs = ms;
        saveConfig();
    }

    public static long getIdleTimeout() {
        return idleTimeoutMs;
    }

    /**
     * Returns the new state, true when the player is now AFK. Manual AFK uses the same team path
     * as automatic AFK, so the next movement, rotation or chat ends it.
     */
    public static boolean toggleManualAfk(ServerPlayer p) {
        Tracked t = tracked.computeIfAbsent(p.getUUID(), k -> new Tracked(p));
        if (t.isAfk) {
            t.isAfk = false;
            restoreOriginalTeam(p, t);
            // The idle clock restarts when manual AFK is switched off, so the player is not marked
            // again at once on the next server tick.
            t.lastActiveTime = System.currentTimeMillis();
            playerAfkSince.remove(p.getUUID());
            return false;
        } else {
            t.isAfk = true;
            applyAfkTeam(p, t);
            return true;
        }
    }

    /**
     * Lists every tracked player flagged AFK, in map iteration order. lastName is set by
     * updateFrom when the entry is created, so the lookup and UUID fallbacks apply only if that
     * name is null.
     */
    public static List<String> getAfkNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<UUID, Tracked> e : tracked.entrySet()) {
            if (!e.getValue().isAfk)
                continue;
            // prefer saved last name, fallback to player online lookup, fallback to uuid
            // string
            String name = e.getValue().lastName;
            if (name == null) {
                ServerPlayer p = IdleTabServerUtils.getPlayerByUUID(e.getKey());
                if (p != null)
                    name = p.getScoreboardName();
                else
                    name = e.getKey().toString();
            }
            names.add(name);
        }
        return names;
    }

    // ---- Kick config (per-player timeouts) ----
    private static boolean kickEnabled = false;
    /**
     * The fallback threshold, counted from the moment a player became AFK, not from their last
     * activity.
     */
    private static long defaultKickMs = 300000; // default fallback: 5 minutes
    /**
     * Only positive values are kept here, both by loadConfig and by setPlayerKickTimeout.
     */
    private static final Map<UUID, Long> perPlayerKickMs = new ConcurrentHashMap<>();

    public static boolean isKickEnabled() {
        return kickEnabled;
    }

    public static void setKickEnabled(boolean enabled) {
        // Takes effect on the next server tick and is written to the config file straight away.
        kickEnabled = enabled;
        saveConfig();
    }

    public static long getDefaultKickTimeoutMs() {
        return defaultKickMs;
    }

    public static void setDefaultKickTimeoutMs(long ms) {
        // The value is not validated. Zero or a negative value disables kicking for players
        // without a positive override.
        defaultKickMs = ms;
        saveConfig();
    }

    public static void setPlayerKickTimeout(UUID playerId, Long ms) {
        if (playerId == null)
            return;
        // Null or a non-positive value removes the override. For example, passing 0 returns the
        // player to the default threshold.
        if (ms == null || ms <= 0)
            perPlayerKickMs.remove(playerId);
        else
            perPlayerKickMs.put(playerId, ms);
        saveConfig();
    }

    public static Long getPlayerKickTimeoutMs(UUID playerId) {
        if (playerId == null)
            return null;
        // Returns null when no override is set, not the default value.
        return perPlayerKickMs.get(playerId);
    }

    public static Map<UUID, Long> getAllPerPlayerKickMap() {
        // Returns the live map, not a copy, so changes made through it apply to kicking at once
        // but reach the file only on the next saveConfig.
        return perPlayerKickMs;
    }

    // internal private methods
    private static void applyAfkTeam(ServerPlayer player, Tracked t) {
        MinecraftServer server = player.getServer();
        // Without a server no team change or start time is recorded, although the caller has
        // already set isAfk.
        if (server == null)
            return;
        Scoreboard scoreboard = server.getScoreboard();
        // record original team
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(player.getScoreboardName());
        // The player's own team, or null for none, must be captured before joining. A scoreboard
        // entry belongs to at most one team, so joining the AFK team takes the player out of their
        // own.
        t.originalTeamName = currentTeam != null ? currentTeam.getName() : null;
        PlayerTeam afkTeam = scoreboard.getPlayerTeam(AFK_TEAM_NAME);
        // The team is created on first use. It may already exist from an earlier session, because
        // scoreboard teams are persisted with the world.
        if (afkTeam == null) {
            afkTeam = scoreboard.addPlayerTeam(AFK_TEAM_NAME);
            try {
                afkTeam.setDisplayName(Component.literal("AFK"));
            } catch (Throwable ignored) {
            }
            try {
                afkTeam.setColor(ChatFormatting.GRAY);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Applied on every call, so a team that already existed also gets the prefix.
            afkTeam.setPlayerPrefix(AFK_PREFIX);
        } catch (Throwable ignored) {
        }
        try {
            scoreboard.addPlayerToTeam(player.getScoreboardName(), afkTeam);
            // record start time when joining AFK team
            playerAfkSince.put(player.getUUID(), System.currentTimeMillis());
        } catch (Throwable ex) {
            // On failure only the player is told. No start time is stored, so onServerTick records
            // one on its first kick check.
            player.sendSystemMessage(Component.literal("[IdleTab] Impossible d'ajouter à la team AFK"));
        }
    }

    /**
     * Removes the player from the AFK team, puts them back in the recorded team, and clears the
     * per-AFK data. Each step's errors are swallowed, so later steps still run.
     */
    private static void restoreOriginalTeam(ServerPlayer player, Tracked t) {
        MinecraftServer server = player.getServer();
        if (server == null)
            return;
        Scoreboard scoreboard = server.getScoreboard();
        try {
            // remove AFK team
            PlayerTeam afkTeam = scoreboard.getPlayerTeam(AFK_TEAM_NAME);
            if (afkTeam != null) {
                PlayerTeam current = scoreboard.getPlayersTeam(player.getScoreboardName());
                // The player is removed only while they are actually in the AFK team, so a team
                // assigned to them in the meantime is left alone.
                if (current != null && AFK_TEAM_NAME.equals(current.getName())) {
                    scoreboard.removePlayerFromTeam(player.getScoreboardName(), afkTeam);
                }
            }
        } catch (Throwable ignored) {
        }
        // restore original team if we have record
        if (t.originalTeamName != null) {
            try {
                PlayerTeam orig = scoreboard.getPlayerTeam(t.originalTeamName);
                if (orig != null)
                    scoreboard.addPlayerToTeam(player.getScoreboardName(), orig);
            } catch (Throwable ignored) {
            }
        }
        // Cleared so that a later restore, for example on logout, cannot re-add a stale team.
        t.originalTeamName = null;
        // clear recorded afk start time when player leaves/afk ends
        playerAfkSince.remove(player.getUUID());
    }

    // ---- per-player tracked data ----
    static final class Tracked {
        /**
         * The key under which this entry lives in tracked. It is also the last fallback for
         * lastName.
         */
        final UUID uuid;
        /**
         * Baseline position for movement detection. It is updated only when a change beyond the
         * threshold is seen, not every tick.
         */
        double lastX, lastY, lastZ;
        /**
         * Baseline yaw and pitch in degrees, compared with a 0.5 tolerance.
         */
        float lastYaw, lastPitch;
        /**
         * Wall-clock milliseconds of the last detected activity, measured against idleTimeoutMs in
         * onServerTick.
         */
        long lastActiveTime;
        boolean isAfk = false;
        /**
         * The team to return to when AFK ends. It is null both when the player had no team and
         * when they are not AFK.
         */
        String originalTeamName = null;
        String lastName = null; // store last known name for offline/later lookup

        /**
         * Starting from the player's current state means the first tick compares against the
         * position at creation, and the idle clock starts now.
         */
        Tracked(ServerPlayer p) {
            this.uuid = p.getUUID();
            updateFrom(p);
        }

        /**
         * Resets the movement baseline and the activity time together. The name is taken from the
         * scoreboard name, then the display name, then the UUID string if each earlier lookup
         * throws.
         */
        void updateFrom(ServerPlayer p) {
            this.lastX = p.getX();
            this.lastY = p.getY();
            this.lastZ = p.getZ();
            this.lastYaw = p.getYRot();
            this.lastPitch = p.getXRot();
            this.lastActiveTime = System.currentTimeMillis();
            try {
                this.lastName = p.getScoreboardName();
            } catch (Throwable ignored) {
                try {
                    this.lastName = p.getName().getString();
                } catch (Throwable ignored2) {
                    this.lastName = uuid.toString();
                }
            }
        }
    }
}
