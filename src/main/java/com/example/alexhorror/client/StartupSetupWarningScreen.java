/*
 * Builds a centred warning panel with a title, an optional picture, wrapped warning and mod-page
 * text, and a row of four buttons that open external pages or leave the screen. Both the button
 * setup and every render call layout(), which wraps the text to the panel width and derives each
 * position from the current screen size. The buttons therefore line up with the drawn text as long
 * as the size has not changed between the two calls. Leaving the screen hands control back to the
 * screen given to the constructor.
 */
package com.example.alexhorror.client;

import java.net.URI;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class StartupSetupWarningScreen extends Screen {
    private static final URI MOD_PAGE = URI.create("https://mods.example/the-other-alex");
    private static final URI DISCORD = URI.create("https://chat.example/invite");
    private static final Component JOIN_DISCORD = Component.m_237113_("Join the Discord");
    private static final ResourceLocation DISCORD_ICON =
            ResourceLocation.fromNamespaceAndPath("alexhorror", "textures/gui/discord.png");
    private static final int DISCORD_ICON_WIDTH = 14;
    private static final int DISCORD_ICON_HEIGHT = 11;
    private static final int SQUARE = 20;
    private static final Component TITLE = Component.m_237113_("Important Setup Required");
    private static final Component WARNING = Component.m_237113_(
            "The Other Alex, made by PixelWright, needs extra setup to be experienced fully. Please read the mod page, or join the Discord server linked there, before playing, especially if you want voice, sound, and optional integration features to work as intended."
    );
    private static final Component PAGE = Component.m_237113_("Mod page: mods.example/the-other-alex");
    private static final ResourceLocation PICTURE =
            ResourceLocation.fromNamespaceAndPath("alexhorror", "textures/gui/first_launch_alex.png");
    private static final int PICTURE_SIZE = 256;
    private static final int PICTURE_SHOWN_SIZE = 128;

    /**
     * Kept only so m_7379_ can pass it back when this screen is left.
     */
    private final Screen previousScreen;
    private static final int PADDING = 12;
    private static final int LINE = 11;
    private static final int GAP = 8;

    public StartupSetupWarningScreen(Screen previousScreen) {
        super(TITLE);
        this.previousScreen = previousScreen;
    }

    @Override
    protected void m_7856_() {
        Layout layout = layout();
        // Three equal buttons share the text width once the square icon button and the gaps are
        // taken out; with textWidth 396 this gives (396 - 20 - 12) / 3 = 121.
        int buttonWidth = (layout.textWidth - SQUARE - PADDING) / 3;
        m_142416_(Button.m_253074_(Component.m_237113_("Open Mod Page"), button -> Util.m_137581_().m_137648_(MOD_PAGE))
                .m_252987_(layout.textX, layout.buttonY, buttonWidth, SQUARE)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("❤ Support on Ko-fi"),
                        button -> Util.m_137581_().m_137648_(AlexConfigScreen.SUPPORT_PAGE))
                .m_252987_(layout.textX + buttonWidth + 4, layout.buttonY, buttonWidth, SQUARE)
                .m_253136_());
        // With buttonWidth 121 this square spans textX+250 to textX+270, so there are 4 px gaps
        // after the first two buttons and 5 px before Continue at textX+275.
        Button discord = new Button(layout.textX + 2 * buttonWidth + 8, layout.buttonY, SQUARE, SQUARE,
                JOIN_DISCORD, button -> Util.m_137581_().m_137648_(DISCORD), narration -> narration.get()) {
            @Override
            public void m_280139_(GuiGraphics graphics, Font font, int colour) {
                graphics.m_280246_(1.0F, 1.0F, 1.0F, f_93625_);
                // Centres the 14×11 icon in the 20×20 square with integer division: an offset of
                // (20-14)/2 = 3 across and (20-11)/2 = 4 down.
                graphics.m_280163_(DISCORD_ICON, m_252754_() + (m_5711_() - DISCORD_ICON_WIDTH) / 2,
                        m_252907_() + (m_93694_() - DISCORD_ICON_HEIGHT) / 2, 0.0F, 0.0F,
                        DISCORD_ICON_WIDTH, DISCORD_ICON_HEIGHT, DISCORD_ICON_WIDTH, DISCORD_ICON_HEIGHT);
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            }
        };
        // This override draws only the icon and no text, so the label reaches the user through the
        // tooltip.
        discord.m_257544_(Tooltip.m_257550_(JOIN_DISCORD));
        m_142416_(discord);
        // Right-aligned so its right edge meets the text edge; it runs the same m_7379_ that
        // leaves the screen.
        m_142416_(Button.m_253074_(Component.m_237113_("Continue"), button -> m_7379_())
                .m_252987_(layout.textX + layout.textWidth - buttonWidth, layout.buttonY, buttonWidth, SQUARE)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        Layout layout = layout();
        // Covers the whole screen before the panel is drawn over it.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);
        graphics.m_280509_(layout.panelX, layout.panelY, layout.panelX + layout.panelWidth,
                layout.panelY + layout.panelHeight, 0xEE120F12);
        // A 2 px strip along the panel's top edge, with a matching strip along the bottom edge
        // below.
        graphics.m_280509_(layout.panelX, layout.panelY, layout.panelX + layout.panelWidth, layout.panelY + 2, 0xFFE53935);
        graphics.m_280509_(layout.panelX, layout.panelY + layout.panelHeight - 2, layout.panelX + layout.panelWidth,
                layout.panelY + layout.panelHeight, 0xFF3B3436);
        graphics.m_280653_(this.f_96547_, TITLE, this.f_96543_ / 2, layout.panelY + PADDING, 0xFFFFE0E0);
        // Zero means layout() dropped the picture, so neither the frame nor the image is drawn.
        if (layout.imageSize > 0) {
            int imageX = (this.f_96543_ - layout.imageSize) / 2;
            // The frame is 1 px larger on every side than the image drawn into it.
            graphics.m_280509_(imageX - 1, layout.imageY - 1, imageX + layout.imageSize + 1, layout.imageY + layout.imageSize + 1, 0xFF3B3436);
            // The whole 256×256 texture is scaled into the imageSize square.
            graphics.m_280411_(PICTURE, imageX, layout.imageY, layout.imageSize, layout.imageSize,
                    0.0F, 0.0F, PICTURE_SIZE, PICTURE_SIZE, PICTURE_SIZE, PICTURE_SIZE);
        }
        drawLines(graphics, layout.warning, layout.textX, layout.warningY, 0xFFE6E0E0);
        drawLines(graphics, layout.page, layout.textX, layout.pageY, 0xFFD8C5FF);
        // Called last, so whatever the parent draws lands above the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private Layout layout() {
        // Capped at 420 px, and on narrow screens it keeps a 10 px margin on each side.
        int panelWidth = Math.min(420, this.f_96543_ - 20);
        int textWidth = panelWidth - 2 * PADDING;
        List<FormattedCharSequence> warning = this.f_96547_.m_92923_(WARNING, textWidth);
        List<FormattedCharSequence> page = this.f_96547_.m_92923_(PAGE, textWidth);
        // Comes to 79 px plus 11 per wrapped line; 4 warning lines and 1 page line would give 134.
        int textHeight = PADDING + LINE + GAP + warning.size() * LINE + GAP + page.size() * LINE + GAP + SQUARE + PADDING;
        // Example: a screen 300 px tall with textHeight 134 leaves 300-8-134-8 = 150, so the
        // picture is 128. At 240 px it shrinks to 90, and at 200 px it drops below 64 and is
        // removed.
        int imageSize = Math.min(Math.min(PICTURE_SHOWN_SIZE, textWidth), this.f_96544_ - 8 - textHeight - 8);
        // The picture is left out when it would be too small to be worth showing
        if (imageSize < 64) {
            imageSize = 0;
        }
        int panelHeight = textHeight + (imageSize > 0 ? imageSize + GAP : 0);
        int panelX = (this.f_96543_ - panelWidth) / 2;
        // When the panel is taller than the screen, its top is clamped at 4 px instead of going
        // above the screen.
        int panelY = Math.max(4, (this.f_96544_ - panelHeight) / 2);
        // The picture starts just below the title row; without a picture, the warning text starts
        // here instead.
        int imageY = panelY + PADDING + LINE + GAP;
        int warningY = imageY + (imageSize > 0 ? imageSize + GAP : 0);
        int pageY = warningY + warning.size() * LINE + GAP;
        int buttonY = pageY + page.size() * LINE + GAP;
        return new Layout(panelX, panelY, panelWidth, panelHeight, panelX + PADDING, textWidth,
                warning, page, imageY, imageSize, warningY, pageY, buttonY);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(previousScreen);
    }

    @Override
    public boolean m_6913_() {
        // Always true, with no condition.
        return true;
    }

    private void drawLines(GuiGraphics graphics, List<FormattedCharSequence> lines, int x, int y, int colour) {
        for (int index = 0; index < lines.size(); index++) {
            // Each wrapped line is drawn LINE (11) px below the one before it.
            graphics.m_280649_(this.f_96547_, lines.get(index), x, y + index * LINE, colour, false);
        }
    }

    /**
     * Holds the values from one layout() call so that m_7856_ and m_88315_ read their positions
     * and wrapped lines from the same calculation.
     */
    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, int textX, int textWidth,
                          List<FormattedCharSequence> warning, List<FormattedCharSequence> page,
                          int imageY, int imageSize, int warningY, int pageY, int buttonY) {
    }
}
