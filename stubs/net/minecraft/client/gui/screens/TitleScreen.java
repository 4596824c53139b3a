// Stand-in for Minecraft's TitleScreen: the main menu the client opens when it starts.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        // A literal title, where Minecraft's is translated.
        super(Component.m_237113_("Minecraft"));
    }
}
