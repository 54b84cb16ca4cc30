// Stand-in for Minecraft's PlayerTeam, written from the mod's calls: a scoreboard team with its
// display name, colour and the prefix shown before its members' names.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private Component displayName;
    private ChatFormatting color;
    private Component playerPrefix = Component.literal("");

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public void setPlayerPrefix(Component playerPrefix) {
        this.playerPrefix = playerPrefix;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }
}
