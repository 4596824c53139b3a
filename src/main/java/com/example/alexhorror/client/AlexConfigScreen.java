/*
 * Gives the mod a screen that opens from Forge's mod list. At client setup, a factory is
 * registered that builds this screen around the screen it was opened from. The screen changes no
 * settings: it draws a title and a note naming the config file, plus two buttons in one row. One
 * button opens SUPPORT_PAGE and the other leaves through m_7379_ back to the previous screen.
 */
package com.example.alexhorror.client;

import java.net.URI;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** The mod's config screen, opened from the mod list. */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlexConfigScreen extends Screen {
    public static final URI SUPPORT_PAGE = URI.create("https://mods.example/the-other-alex/support");
    private static final Component NOTE = Component.m_237113_(
            "The Other Alex keeps its settings in config/alexhorror-common.toml.");

    /**
     * The screen to return to when this one closes.
     */
    private final Screen previous;

    public AlexConfigScreen(Screen previous) {
        super(Component.m_237113_("The Other Alex"));
        this.previous = previous;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The factory gets the screen the mod list is on as parent, and that screen becomes
        // previous.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new AlexConfigScreen(parent)));
    }

    @Override
    protected void m_7856_() {
        // Both buttons share the row y = f_96544_ / 2. Each is 100 by 20 and sits at x offsets
        // −104 and +4 from f_96543_ / 2, which leaves 8 pixels between them.
        int y = this.f_96544_ / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("❤ Support on Ko-fi"),
                        button -> Util.m_137581_().m_137648_(SUPPORT_PAGE))
                .m_252987_(this.f_96543_ / 2 - 104, y, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 4, y, 100, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The title and the grey note are centred on the same x as the buttons, 40 and 20 pixels
        // above their row.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 40, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, NOTE, this.f_96543_ / 2, this.f_96544_ / 2 - 20, 0xFFA0A0A0);
        // super is called after the background and text are drawn, so the buttons are drawn on top
        // of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // The Done button and every other call to m_7379_ go back to previous.
        this.f_96541_.m_91152_(previous);
    }
}
