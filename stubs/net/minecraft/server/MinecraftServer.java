// Stand-in for the Minecraft server, written from the mod's calls: not the game, only a host that
// lets the mod run. It loads the mod, posts its events, ticks 20 times a second and runs the
// lines typed at its console (see README.md). Players exist only as names typed there.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\S+): (.*)");
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;)
                    lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null;)
                if (!server.runLine(line))
                    return;
            server.tick();
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }

    /**
     * Unlike a real server, this loads no worlds and posts no ServerStartingEvent or
     * ServerStartedEvent, only RegisterCommandsEvent.
     */
    public void start() throws Exception {
        ModLoader.loadMods();
        ServerLifecycleHooks.setCurrentServer(this);
        ModLoader.post(new RegisterCommandsEvent(dispatcher));
        System.out.println("Server started");
    }

    public void tick() {
        ModLoader.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerPlayer player : playerList.getPlayers())
            for (TickEvent.Phase phase : TickEvent.Phase.values())
                ModLoader.post(new TickEvent.PlayerTickEvent(phase, LogicalSide.SERVER, player));
        ModLoader.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Runs one console line; false once it has stopped the server. */
    public boolean runLine(String line) {
        // The real server has no such method; here "Name: text" acts as an online player who chats
        // or runs a /command, and any other line is a console command, an action only this stub
        // knows, or a line for the dispatcher as the console.
        String[] words = line.trim().split(" +");
        try {
            Matcher typed = PLAYER_LINE.matcher(line.trim());
            if (typed.matches()) {
                ServerPlayer player = player(typed.group(1));
                if (typed.group(2).startsWith("/"))
                    perform(new CommandSourceStack(player), typed.group(2).substring(1));
                else
                    ModLoader.post(new ServerChatEvent(player));
                return true;
            }
            switch (words[0]) {
                case "join" -> playerList.placeNewPlayer(new ServerPlayer(this, words[1]));
                case "leave" -> playerList.remove(player(words[1]));
                case "op" -> player(words[1]).setPermissionLevel(4);
                case "move" -> player(words[1]).moveBy(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                case "turn" -> player(words[1]).turnBy(Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                case "team" -> team(words);
                case "list" -> {
                    for (ServerPlayer player : playerList.getPlayers()) {
                        PlayerTeam team = scoreboard.getPlayersTeam(player.getScoreboardName());
                        System.out.println(team == null ? player.getScoreboardName()
                                : team.getPlayerPrefix().getString() + player.getScoreboardName() + " (" + team.getName() + ")");
                    }
                }
                case "complete" -> System.out.println("Suggestions: " + String.join(", ", dispatcher
                        .getCompletionSuggestions(line.stripLeading().substring("complete ".length()), new CommandSourceStack(null))));
                case "stop" -> {
                    ModLoader.post(new ServerStoppingEvent());
                    return false;
                }
                default -> perform(new CommandSourceStack(null), line);
            }
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
        return true;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = playerList.getPlayerByName(name);
        if (player == null)
            throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private void team(String[] words) {
        if (words[1].equals("add")) {
            scoreboard.addPlayerTeam(words[2]);
        } else if (words[1].equals("join") && scoreboard.getPlayerTeam(words[2]) != null) {
            scoreboard.addPlayerToTeam(words[3], scoreboard.getPlayerTeam(words[2]));
        } else {
            throw new IllegalArgumentException("Use team add <team> or team join <team> <name>, with a team that exists");
        }
    }

    // Errors from the command, expected or not, are shown to whoever typed it.
    private void perform(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent, whereas vanilla also shows the typed command with a marker
            // at the failing spot.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // Vanilla sends its own generic "unexpected error" text here instead of the
            // exception's description.
            source.sendFailure(Component.literal("An error occurred while running the command: " + e));
        }
    }
}
