// Stand-in for Minecraft's Screen: an open GUI screen with its title.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** minecraft */
    protected net.minecraft.client.Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected net.minecraft.client.gui.Font f_96547_ = new net.minecraft.client.gui.Font();
    /** the widgets added by init, so the host can press them */
    public final java.util.List<Object> widgets = new java.util.ArrayList<>();

    /** init(minecraft, width, height) */
    public void m_6575_(net.minecraft.client.Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft; f_96543_ = width; f_96544_ = height;
        widgets.clear();
        m_7856_();
    }
    /** init */
    protected void m_7856_() { }
    /** addRenderableWidget */
    protected <T> T m_142416_(T widget) { widgets.add(widget); return widget; }
    /** render */
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    /** renderBackground */
    public void m_280273_(net.minecraft.client.gui.GuiGraphics graphics) { }
    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }
    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }
    /** title */
    protected final Component f_96539_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }
}
