// Stand-in for Minecraft's ChatFormatting, written from the mod's calls: the one colour it uses.
package net.minecraft;

public enum ChatFormatting {
    GRAY
}
