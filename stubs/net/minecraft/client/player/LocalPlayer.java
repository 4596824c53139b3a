// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /**
     * Always false here; Minecraft asks the game mode.
     */
    @Override
    public boolean m_7500_() { return false; }

    @Override
    public boolean m_5833_() { return false; }

    /** displayClientMessage: shown in chat or above the hotbar */
    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        net.minecraft.server.dev.Console.print(actionBar ? "actionbar" : "chat", message.getString());
    }
}
