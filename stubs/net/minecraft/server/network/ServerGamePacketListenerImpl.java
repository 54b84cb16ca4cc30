// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from the mod's calls: a player's
// connection, which can only be closed.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void disconnect(Component reason) {
        player.getServer().getPlayerList().remove(player);
        System.out.println(player.getScoreboardName() + " was kicked: " + reason.getString());
    }
}
