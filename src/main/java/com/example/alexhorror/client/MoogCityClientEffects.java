package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Client-side rendering effects for the Moog City cue - the grayscale post
 * chain and the forced world time.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoogCityClientEffects {
    /** Post effect for the grayscale filter. */
    private static final ResourceLocation GRAYSCALE_EFFECT = ResourceLocation.fromNamespaceAndPath(
            "alexhorror", "shaders/post/moog_city_grayscale.json");

    // Grayscale is a keep-alive: each enable packet carries a lease that counts
    // down here every client tick. The filter drops when the lease runs out or
    // on an explicit disable.
    private static boolean grayscaleActive;
    private static int grayscaleLeaseTicks;

    /** Sentinel meaning "do not touch world time". */
    private static final long SKY_OFF = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE is the one long whose negation overflows to itself. applySkyNow returns
     * before negating it.
     */
    private static long skyOverride = SKY_OFF;

    private MoogCityClientEffects() {
    }

    public static void setGrayscale(boolean enabled) {
        // Duration 0 becomes a one-tick lease on enable.
        setGrayscale(enabled, 0);
    }

    /**
     * Enable extends the lease to at least {@code durationTicks} (one tick
     * minimum); disable clears the lease and drops the filter.
     */
    public static void setGrayscale(boolean enabled, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client packet_received enabled={} durationTicks={} activeBefore={} leaseBefore={} chainBefore={} screen={} paused={} note=enabled refresh should extend lease without rebuilding owned PostChain",
                enabled, durationTicks, grayscaleActive, grayscaleLeaseTicks, describeChain(),
                minecraft.f_91080_ == null ? "none" : minecraft.f_91080_.getClass().getName(),
                minecraft.m_91104_());
        // The lease only grows on enable. With 40 left, a 20-tick packet keeps 40 and a 100-tick
        // packet sets 100. A duration of 0 or less still counts as 1. Disable zeroes it.
        grayscaleLeaseTicks = enabled ? Math.max(grayscaleLeaseTicks, Math.max(1, durationTicks)) : 0;
        applyGrayscale(enabled);
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client packet_applied enabled={} activeAfter={} leaseAfter={} chainAfter={} note=chain identity should stay stable across refresh packets",
                enabled, grayscaleActive, grayscaleLeaseTicks, describeChain());
    }

    /**
     * Freeze (hold=true) or release (hold=false) the client-side sky at the given
     * world day time. A held sky is reapplied every client tick and at the start
     * of every frame.
     */
    public static void setSky(long dayTime, boolean hold) {
        // Release writes the time once, not negated, and never reapplies it.
        if (!hold) {
            skyOverride = SKY_OFF;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ != null) {
                minecraft.f_91073_.m_104746_(dayTime);
            }
            return;
        }
        // The override is kept even with no level loaded. Ticks and frame starts apply it once a
        // level exists.
        skyOverride = dayTime;
        applySkyNow();
    }

    /** Reapplies the held sky time (passed negated) while an override is set. */
    private static void applySkyNow() {
        if (skyOverride == SKY_OFF) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The held time is passed negated on every reapply; release passes the plain value.
        minecraft.f_91073_.m_104746_(-skyOverride);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The sky is reapplied before the grayscale check, so a held sky persists with grayscale
        // off.
        applySkyNow();
        // Grayscale lease runs down on its own; refreshes from the server keep it alive.
        if (!grayscaleActive) {
            return;
        }
        // The filter drops on the tick after the lease reaches 0. A lease of 3 clears at the end
        // of the fourth tick.
        if (grayscaleLeaseTicks > 0) {
            grayscaleLeaseTicks--;
            return;
        }
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client lease_expired active={} chain={} note=if this appears before server rewind_end, packets stopped/delayed or duration is too short",
                grayscaleActive, describeChain());
        applyGrayscale(false);
    }

    /**
     * Whether the level-render stage may run the grayscale chain; with a shader
     * pack in use the GUI hook runs it instead.
     */
    public static boolean grayscaleDuringLevelStage(boolean shaderPackInUse) {
        return !shaderPackInUse;
    }

    /** Nothing from the cue may outlive the session: grayscale, held sky and moon eyes are cleared. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        grayscaleLeaseTicks = 0;
        skyOverride = SKY_OFF;
        // Blocks any further grayscale pass for the rest of this frame. The next frame start
        // clears it.
        resolvedFrameDone = true;
        if (grayscaleActive) {
            applyGrayscale(false);
        }
        MoonEyesSkyRenderer.setActive(false);
    }

    // ---- Grayscale: owned chain, run once per frame ------------------------------
    // Per-frame state resets at the start of the frame (RenderTickEvent START).

    private static boolean resolvedFrameDone;

    /** Set after a chain failure; grayscale stays off until the next enable. */
    private static boolean chainFailed;

    @SubscribeEvent
    public static void onRenderFrameStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Cleared once per frame, so the chain runs at most once even if both the level-stage and
        // GUI hooks reach renderOnResolvedFrame.
        resolvedFrameDone = false;
        applySkyNow();
    }

    /** Without a shader pack the grayscale chain runs after the level is rendered. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (!grayscaleDuringLevelStage(ShaderPackStatus.inUse())) {
            return;
        }
        renderOnResolvedFrame(event.getPartialTick());
    }

    /** With a shader pack the grayscale runs before the GUI, on the finished frame. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (!ShaderPackStatus.inUse()) {
            return;
        }
        renderOnResolvedFrame(event.getPartialTick());
    }

    public static void renderOnResolvedFrame(float partialTick) {
        // The shader pack's shadow pass is not the real frame.
        if (resolvedFrameDone || !grayscaleActive || chainFailed || ShaderPackStatus.renderingShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        RenderTarget main = minecraft.m_91385_();
        // Only a main target with a real size.
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return;
        }
        // Set before running, so a throwing chain is not retried within the same frame.
        resolvedFrameDone = true;
        try {
            if (ShaderPackStatus.inUse()) {
                grayscaleShaderFrame(minecraft, main, partialTick);
            } else {
                grayscaleVanillaFrame(minecraft, main, partialTick);
            }
        } catch (Throwable error) {
            // A failed chain must cost this cue its grayscale, not the whole frame.
            chainFailed = true;
            AlexHorrorMod.LOGGER.warn("[DEBUG-MOOG-GRAY] client chain_process_failed effect={} err={} note=grayscale stops for this cue instead of crashing the frame",
                    GRAYSCALE_EFFECT, error.toString());
            // Both chains are closed, whichever path built them. grayscaleActive and the lease
            // stay as they are.
            closeChain();
            closeShaderChain();
        } finally {
            // Reset the render state the chain may have left behind.
            try {
                RenderSystem.depthMask(true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                main.m_83947_(true);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void grayscaleVanillaFrame(Minecraft minecraft, RenderTarget main, float partialTick) throws Exception {
        PostChain chain = ensureChain(minecraft);
        if (chain == null) {
            // ensureChain already logged why; without a chain there is no grayscale.
            chainFailed = true;
            return;
        }
        // chainWidth and chainHeight hold -1 until a chain is built, so a missing size never
        // matches and forces a resize. This also catches a window size that differs from the main
        // target.
        if (main.f_83915_ != chainWidth || main.f_83916_ != chainHeight) {
            chain.m_110025_(main.f_83915_, main.f_83916_);
            chainWidth = main.f_83915_;
            chainHeight = main.f_83916_;
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_resize width={} height={} chain={} note=resize should be rare and not tied to refresh packets",
                    main.f_83915_, main.f_83916_, describeChain());
        }
        chain.m_110023_(partialTick);
    }

    // ---- Shader packs: chain over a COPY, result back into the main target -------
    // The chain runs over a texture copy of the main target and the result is
    // copied back. Both copies are best-effort: a failure leaves the frame in
    // color with a one-time warning, never a crashed frame.

    private static PostChain shaderChain;
    private static RenderTarget shaderCopy;
    private static boolean blitWarned;

    private static void grayscaleShaderFrame(Minecraft minecraft, RenderTarget main, float partialTick) throws Exception {
        // The shader chain is bound to the copy, so a size change rebuilds both on this frame.
        if (shaderCopy != null && (shaderCopy.f_83915_ != main.f_83915_ || shaderCopy.f_83916_ != main.f_83916_)) {
            closeShaderChain();
        }
        if (shaderCopy == null) {
            shaderCopy = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        }
        // A copy-out failure skips only this frame without setting chainFailed, so the next frame
        // tries again.
        if (blitColor(main, shaderCopy) != GL11.GL_NO_ERROR) {
            warnBlitOnce("copy-out");
            return;
        }
        PostChain chain = ensureShaderChain(minecraft);
        if (chain == null) {
            // ensureShaderChain already logged why.
            chainFailed = true;
            return;
        }
        chain.m_110023_(partialTick);
        // The chain has already run, so a failure here leaves the main target in its original
        // colours.
        if (blitColor(shaderCopy, main) != GL11.GL_NO_ERROR) {
            warnBlitOnce("copy-back");
        }
    }

    /** Color-only nearest blit (no Depth flag), reporting its own GL error state. */
    private static int blitColor(RenderTarget from, RenderTarget to) {
        // Clears any earlier GL error, so the value returned belongs to this blit alone.
        GlStateManager._getError(); // drain
        GlStateManager._glBindFramebuffer(
                GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GlStateManager._glBindFramebuffer(
                GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        // Both targets have the same size, so nearest filtering copies pixels one to one. Only
        // colour is copied; depth is untouched.
        GlStateManager._glBlitFrameBuffer(0, 0, from.f_83915_, from.f_83916_,
                0, 0, to.f_83915_, to.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        return GlStateManager._getError();
    }

    private static void warnBlitOnce(String step) {
        if (blitWarned) {
            return;
        }
        // The warning shows at most once per cue, because enable clears blitWarned.
        blitWarned = true;
        AlexHorrorMod.LOGGER.warn("[DEBUG-MOOG-GRAY] client shader_blit_failed step={} note=grayscale skipped this frame so the shader picture is left in color",
                step);
    }

    /** Builds the grayscale chain over the shader copy once. */
    private static PostChain ensureShaderChain(Minecraft minecraft) {
        if (shaderChain != null) {
            return shaderChain;
        }
        try {
            shaderChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(),
                    shaderCopy, GRAYSCALE_EFFECT);
            shaderChain.m_110025_(shaderCopy.f_83915_, shaderCopy.f_83916_);
        } catch (Exception failure) {
            AlexHorrorMod.LOGGER.warn("[DEBUG-MOOG-GRAY] client shader_chain_create_failed effect={} err={}",
                    GRAYSCALE_EFFECT, failure.toString());
            // This also frees the copy, and null is returned. The caller then sets chainFailed.
            closeShaderChain();
        }
        return shaderChain;
    }

    /**
     * This can be called with nothing built, and it leaves both fields null.
     */
    private static void closeShaderChain() {
        if (shaderChain != null) {
            shaderChain.close();
        }
        shaderChain = null;
        if (shaderCopy != null) {
            shaderCopy.m_83930_();
        }
        shaderCopy = null;
    }

    private static void applyGrayscale(boolean enabled) {
        // A refresh while active changes only the lease and never rebuilds the chain.
        if (enabled && grayscaleActive) {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_skip reason=already_active lease={} chain={} note=healthy refresh path; no PostChain reload",
                    grayscaleLeaseTicks, describeChain());
            return;
        }
        if (!enabled && !grayscaleActive) {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_skip reason=already_disabled lease={} chain={} note=disable packet arrived but our local state was already off",
                    grayscaleLeaseTicks, describeChain());
            return;
        }
        if (enabled) {
            // A new cue starts with a clean failure state.
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_enable effect={} lease={} chainBefore={} note=owned PostChain runs after the level image is resolved, not on an empty shader framebuffer",
                    GRAYSCALE_EFFECT, grayscaleLeaseTicks, describeChain());
            chainFailed = false;
            blitWarned = false;
            grayscaleActive = true;
            // With a shader pack in use, no chain is built here. grayscaleShaderFrame builds its
            // own over the copy.
            if (!ShaderPackStatus.inUse()) {
                // The vanilla chain is built on the enable packet, off the render
                // path; the shader-pack chain is built lazily on its first frame.
                ensureChain(Minecraft.m_91087_());
            }
        } else {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_disable reason=explicit_disable_or_lease_expiry lease={} chainBefore={} note=this should happen only after server rewind_end/cleanup unless lease expired early",
                    grayscaleLeaseTicks, describeChain());
            grayscaleActive = false;
            closeChain();
            closeShaderChain();
        }
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_done enabled={} active={} lease={} chainAfter={} note=chain should remain until explicit disable",
                enabled, grayscaleActive, grayscaleLeaseTicks, describeChain());
    }

    private static PostChain grayscaleChain;
    /**
     * -1 means no chain has been sized since the last close.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;

    /**
     * Build the chain once, directly as a PostChain, so a missing or broken
     * effect throws and the error surfaces in the log. Close the chain at end
     * of cue.
     */
    private static PostChain ensureChain(Minecraft minecraft) {
        if (grayscaleChain != null) {
            return grayscaleChain;
        }
        try {
            grayscaleChain = new PostChain(minecraft.m_91097_(),
                    minecraft.m_91098_(), minecraft.m_91385_(), GRAYSCALE_EFFECT);
            // The initial size comes from the window, not the main target. grayscaleVanillaFrame
            // resizes on the first frame if the two differ.
            chainWidth = minecraft.m_91268_().m_85441_();
            chainHeight = minecraft.m_91268_().m_85442_();
            grayscaleChain.m_110025_(chainWidth, chainHeight);
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_created effect={} width={} height={} chain={} note=this should happen once per rewind cue, not once per refresh",
                    GRAYSCALE_EFFECT, chainWidth, chainHeight, describeChain());
        } catch (Exception failure) {
            // A missing/broken effect json throws out of the PostChain constructor.
            AlexHorrorMod.LOGGER.warn("[DEBUG-MOOG-GRAY] client chain_create_failed effect={} err={} note=grayscale cannot render without a valid owned PostChain",
                    GRAYSCALE_EFFECT, failure.toString());
            // The chain is left null, so grayscaleVanillaFrame marks the cue as failed.
            closeChain();
        }
        return grayscaleChain;
    }

    private static void closeChain() {
        if (grayscaleChain != null) {
            grayscaleChain.close();
        }
        grayscaleChain = null;
        chainWidth = -1;
        chainHeight = -1;
    }

    private static String describeChain() {
        if (grayscaleChain == null) {
            return "none";
        }
        // Identity hash plus size, so the logs show whether a refresh reused the same chain.
        return grayscaleChain.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(grayscaleChain))
                + "[" + chainWidth + "x" + chainHeight + "]";
    }

}
