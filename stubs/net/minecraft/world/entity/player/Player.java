// Stand-in for Minecraft's Player, written from the mod's calls: the type that Forge's player
// events hand on; every player here is a ServerPlayer.
package net.minecraft.world.entity.player;

public abstract class Player {
}
