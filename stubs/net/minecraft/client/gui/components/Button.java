// Stand-in for Minecraft's Button (with the AbstractWidget members the code calls): a clickable widget; nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds bounds, message and press handler; tooltips, narration and drawing are ignored, unlike the
 * game.
 */
public class Button {
    private int x, y, width, height;
    private Component message;
    private final OnPress onPress;
    /** active */
    public boolean f_93623_ = true;
    /** alpha */
    protected float f_93625_ = 1.0F;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }
    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { }
    /** renderString */
    public void m_280139_(GuiGraphics graphics, Font font, int colour) { }
    /** getX */
    public int m_252754_() { return x; }
    /** getY */
    public int m_252907_() { return y; }
    /** getWidth */
    public int m_5711_() { return width; }
    /** getHeight */
    public int m_93694_() { return height; }

    public interface OnPress {
        /** onPress */
        void m_93750_(Button button);
    }

    public interface CreateNarration {
        /** createNarrationMessage */
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        /**
         * Unset bounds give x and y of 0 and a 150 by 20 size, as in the game.
         */
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        /** build */
        public Button m_253136_() { return new Button(x, y, width, height, message, onPress, Supplier::get); }
    }
}
