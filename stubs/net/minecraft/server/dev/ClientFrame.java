// Stand-in host's client frame: posts one frame's render events as the game's renderer does (nothing is drawn) and prints what the handlers changed, once when it starts and once when it ends.
package net.minecraft.server.dev;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

public final class ClientFrame {
    /** The game's terrain fog at the default render distance (12 chunks), and its clear-day fog colour. */
    private static final float FOG_FAR = 192.0F, FOG_NEAR = FOG_FAR - 19.2F;
    private static final float FOG_RED = 0.75F, FOG_GREEN = 0.85F, FOG_BLUE = 1.0F;
    /** Entities within the render distance are drawn, here with full light (the host has no lighting). */
    private static final double RENDER_DISTANCE = FOG_FAR;
    private static final int FULL_BRIGHT = 15728880;
    private static Map<String, String> changed = new LinkedHashMap<>();
    private static Map<String, String> shown = new HashMap<>();

    private ClientFrame() {
    }

    /** Notes a change this frame (KEY: what changed, LINE: how it shows); stand-ins note what they are asked to draw. */
    public static void note(String key, String line) {
        changed.putIfAbsent(key, line);
    }

    /** One frame, seen from the player's eyes: frame start, camera, fog, the item frames near, the level's stages, GUI, the open screen, frame end. */
    static void render(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        float partialTick = mc.m_91296_();
        changed = new LinkedHashMap<>();
        SinglePlayerHost.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        Camera camera = new Camera();
        camera.m_90575_(mc.f_91073_, player, false, false, partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.m_90590_(), camera.m_90589_());
        SinglePlayerHost.post(angles);
        if (angles.getYaw() != camera.m_90590_() || angles.getPitch() != camera.m_90589_()) {
            note("camera turn", String.format("camera turned: yaw %+.2f, pitch %+.2f", angles.getYaw() - camera.m_90590_(), angles.getPitch() - camera.m_90589_()));
        }
        ViewportEvent.ComputeFogColor colour = new ViewportEvent.ComputeFogColor(camera, partialTick, FOG_RED, FOG_GREEN, FOG_BLUE);
        SinglePlayerHost.post(colour);
        if (colour.getRed() != FOG_RED || colour.getGreen() != FOG_GREEN || colour.getBlue() != FOG_BLUE) {
            note("fog colour", String.format("fog colour: %.2f %.2f %.2f", colour.getRed(), colour.getGreen(), colour.getBlue()));
        }
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(camera, partialTick, FOG_NEAR, FOG_FAR, FogShape.CYLINDER);
        SinglePlayerHost.post(fog);
        if (fog.getNearPlaneDistance() != FOG_NEAR || fog.getFarPlaneDistance() != FOG_FAR || fog.getFogShape() != FogShape.CYLINDER) {
            note("fog", String.format("fog: %.1f to %.1f, %s", fog.getNearPlaneDistance(), fog.getFarPlaneDistance(), fog.getFogShape().name().toLowerCase()));
        }
        for (ItemFrame frame : player.m_9236_().m_6443_(ItemFrame.class, player.m_20191_().m_82400_(RENDER_DISTANCE), f -> !f.m_31822_().m_41619_())) {
            SinglePlayerHost.post(new RenderItemInFrameEvent(frame, new PoseStack(), MultiBufferSource.m_109898_(new BufferBuilder(256)), FULL_BRIGHT));
        }
        // Only these two stages are posted; the game also posts others, such as AFTER_SKY and
        // AFTER_ENTITIES.
        SinglePlayerHost.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, partialTick, camera));
        SinglePlayerHost.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, partialTick, camera));
        GuiGraphics graphics = new GuiGraphics();
        if (!mc.f_91066_.f_92062_ && !SinglePlayerHost.post(new RenderGuiEvent.Pre(mc.m_91268_(), graphics, partialTick))) {
            SinglePlayerHost.post(new RenderGuiEvent.Post(mc.m_91268_(), graphics, partialTick));
        }
        // No ScreenEvent.Render.Pre is posted here; the game posts it before drawing the screen
        // and skips the draw if it is cancelled.
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_88315_(graphics, 0, 0, partialTick);
            SinglePlayerHost.post(new ScreenEvent.Render.Post(mc.f_91080_, graphics));
        }
        SinglePlayerHost.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        for (Map.Entry<String, String> change : changed.entrySet()) {
            if (!shown.containsKey(change.getKey())) Console.print("frame", change.getValue());
        }
        for (String key : shown.keySet()) {
            if (!changed.containsKey(key)) Console.print("frame", key + " ended");
        }
        shown = changed;
    }
}
