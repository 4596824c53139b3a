/*
 * Runs a client-side red "finale" effect that applies only while the active flag is set: red fog,
 * a swaying camera, a giant Alex model anchored above the terrain, and a red post-processing wash
 * over each frame. setActive turns it on or off; turning it off, or logging out, drops the sky
 * anchor and both post chains. Every frame, onFrameStart clears resolvedFrameDone so paint runs at
 * most once, even though it is reached from both the level-stage event and the GUI event. Without
 * a shader pack the vanilla chain filters the main target directly. With one, the main target's
 * colour is blitted to a copy, filtered and blitted back. Any failure sets chainFailed, and the
 * GUI then falls back to a flat BLOOD fill.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThemeFinaleClient {

    /**
     * Post-effect definition loaded by both PostChain instances, the one on the main target and
     * the one on the shader-path copy.
     */
    private static final ResourceLocation RED_EFFECT =
            ResourceLocation.fromNamespaceAndPath("alexhorror", "shaders/post/theme_finale_red.json");
    /**
     * Texture bound through the RenderType that draws the giant model.
     */
    private static final ResourceLocation ALEX_SKIN =
            ResourceLocation.fromNamespaceAndPath("alexhorror", "textures/entity/alex.png");

    /**
     * Colour of the full-window fill that onGui draws when chainFailed is set and no shader pack
     * is in use.
     */
    private static final int BLOOD = 0x66801018;

    /**
     * Built lazily by alexModel() and reused for every later frame.
     */
    private static PlayerModel<LivingEntity> alexModel;
    /**
     * Set once, so a failing sky draw is logged only on the first failure.
     */
    private static boolean loggedSkyFail;
    private static boolean active;
    /**
     * Per-frame guard: onFrameStart clears it and paint sets it, which keeps the wash to a single
     * pass per frame.
     */
    private static boolean resolvedFrameDone;

    /**
     * Once set, paint does nothing until setActive(false) clears it, and onGui switches to the
     * solid fill.
     */
    private static boolean chainFailed;
    private static boolean blitWarned;
    /**
     * Filters the main target directly; it is built either early by warm() or on first use by
     * paintVanilla.
     */
    private static PostChain vanillaChain;
    /**
     * Shader-path chain; it reads from and writes to shaderCopy, never to the main target.
     */
    private static PostChain shaderChain;
    private static RenderTarget shaderCopy;
    /**
     * Size that vanillaChain was last resized to; -1 means no chain exists yet.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Last m_46467_ value seen by paint, so the heartbeat log is considered once per counter
     * value, not once per frame.
     */
    private static long lastHeartbeat;

    private ThemeFinaleClient() {
    }

    /** Build the red chain early so its shader JSON + pipeline are warm before the finale. */
    public static void warm() {
        AlexHorrorMod.LOGGER.info("[ThemeFinale] client warm shaders={}",
                ShaderPackStatus.inUse());
        // Without a client level there is nothing to build against, so warming is skipped.
        // paintVanilla will build the chain later instead.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        try {
            if (vanillaChain == null) {
                RenderTarget main = mc.m_91385_();
                // A zero-sized target is skipped, because the chain is sized to it right away.
                if (main.f_83915_ > 0 && main.f_83916_ > 0) {
                    vanillaChain = new PostChain(mc.m_91097_(),
                            mc.m_91098_(), main, RED_EFFECT);
                    chainWidth = main.f_83915_;
                    chainHeight = main.f_83916_;
                    vanillaChain.m_110025_(chainWidth, chainHeight);
                    AlexHorrorMod.LOGGER.info("[ThemeFinale] red chain warmed {}x{}", chainWidth, chainHeight);
                }
            }
        } catch (Throwable t) {
            // A failed warm-up also disables painting for this finale, until setActive(false)
            // resets the flag.
            chainFailed = true;
            AlexHorrorMod.LOGGER.warn("[ThemeFinale] red chain warm failed err={}", t.toString());
        }
    }

    /**
     * Activating only sets the flag. The anchor and chains are built lazily on the next frames
     * that need them.
     */
    public static void setActive(boolean value) {
        AlexHorrorMod.LOGGER.info("[ThemeFinale] client setActive {} -> {} shaders={}",
                active, value, ShaderPackStatus.inUse());
        active = value;
        if (!value) {
            // Clearing the anchor makes the next finale pick a new spot from wherever the camera
            // is then.
            skyAnchor = null;
            closeChain();
            closeShaderChain();
            chainFailed = false;
        }
    }

    public static boolean isActive() {
        return active;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AlexHorrorMod.LOGGER.info("[ThemeFinale] client logout, clearing finale");
        setActive(false);
    }

    // ----- Fog: the world is nothing but red

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Skipped under a shader pack, so only the vanilla pipeline gets the dark red fog colour.
        if (!active || ShaderPackStatus.inUse()) {
            return;
        }
        event.setRed(0.32f);
        event.setGreen(0.10f);
        event.setBlue(0.10f);
    }

    /**
     * Pulls the fog in to a 2-to-40 sphere, so terrain past about 40 blocks fades into the red.
     * Like the colour, it is skipped under a shader pack.
     */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (!active || ShaderPackStatus.inUse()) {
            return;
        }
        event.setNearPlaneDistance(2f);
        event.setFarPlaneDistance(40f);
        event.setFogShape(FogShape.SPHERE);
    }

    // ----- Drunken camera: a slow sway on yaw and pitch

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!active) {
            return;
        }
        // t joins the partial tick with the level's m_46467_ counter, so the sway keeps moving
        // between ticks. Yaw and pitch use different rates (0.65 and 0.85) and amplitudes (0.55
        // and 0.32), so the two axes do not move in step.
        float t = (float) event.getPartialTick();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            t += mc.f_91073_.m_46467_();
        }
        event.setYaw(event.getYaw() + Mth.m_14031_(t * 0.65f) * 0.55f);
        event.setPitch(event.getPitch() + Mth.m_14089_(t * 0.85f) * 0.32f);
    }

    // ----- The giant: Alex drawn huge in the sky, turned to face the camera

    /** Model scale of the giant. */
    private static final float SKY_SCALE = 36f;
    /** Cloud height used when the dimension has no ceiling. */
    private static final int OVERWORLD_CLOUDS = 192;
    /** Where she's anchored, once per finale; cleared when the finale ends. */
    private static Vec3 skyAnchor;
    /** Vertex buffer for the giant, allocated once and reused every frame. */
    private static BufferBuilder skyBuilder;

    /**
     * Draws at AFTER_WEATHER only. The anchor is chosen on the first such frame of a finale and
     * stays fixed, while the facing angles are recomputed each frame from the current camera
     * position.
     */
    @SubscribeEvent
    public static void onGiantAlex(RenderLevelStageEvent event) {
        if (!active || event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        if (skyAnchor == null) {
            skyAnchor = placeAboveTheLand(camera, mc.f_91073_, mc.f_91074_);
        }

        // Turn her to face the camera and tilt her head down at it (head sits 1.6 model units up).
        double dx = cam.f_82479_ - skyAnchor.f_82479_;
        // 57.6 is the 1.6-unit head height times SKY_SCALE (36), so dy is measured from her head,
        // not her feet.
        double dy = cam.f_82480_ - (skyAnchor.f_82480_ + 57.6);
        double dz = cam.f_82481_ - skyAnchor.f_82481_;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The m_14136_ result is scaled to degrees and shifted by -90 to give a yaw that turns the
        // model toward the camera. lookDown is the vertical angle from the head, negated.
        float faceYaw = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0F;
        float lookDown = (float) -(Mth.m_14136_(dy, horiz) * 57.29577951308232);

        PlayerModel<LivingEntity> model = alexModel();
        standInTheSky(model, mc.f_91074_, mc.f_91073_.m_46467_() + event.getPartialTick(), lookDown);

        PoseStack pose = new PoseStack();
        // The fresh PoseStack takes the camera's two angles first, then the anchor offset relative
        // to the camera. This lets the model be drawn in camera space with an identity model-view
        // matrix.
        pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));

        pose.m_85837_(skyAnchor.f_82479_ - cam.f_82479_, skyAnchor.f_82480_ - cam.f_82480_,
                skyAnchor.f_82481_ - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - faceYaw));
        // Both X and Y are negated along with the 36x scale. faceYaw enters as 180 minus the angle
        // to match this mirrored frame.
        pose.m_85841_(-SKY_SCALE, -SKY_SCALE, SKY_SCALE);
        // Shift so the model's feet sit at the anchor.
        pose.m_252880_(0.0F, -1.501F, 0.0F);

        // The current fog range and model-view stack are saved here. The finally block restores
        // them whether the draw succeeds or throws.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Push the fog out so she stays visible through the red fog.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            mc.f_91063_.m_109154_().m_109896_();
            if (skyBuilder == null) {
                // 1 << 18 = 262144. It is allocated only on the first draw, then reused.
                skyBuilder = new BufferBuilder(1 << 18);
            }
            MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(skyBuilder);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(ALEX_SKIN));
            // The model is drawn with full white colour and alpha. The light and overlay values
            // are passed through unchanged.
            model.m_7695_(pose, vc, 15728880, OverlayTexture.f_118083_,
                    1.0f, 1.0f, 1.0f, 1.0f);
            buffers.m_109911_();
        } catch (Throwable t) {
            if (!loggedSkyFail) {
                loggedSkyFail = true;
                AlexHorrorMod.LOGGER.warn("[ThemeFinale] sky alex draw failed err={}",
                        t.toString());
            }
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Picks her spot once: along the camera's heading (or a side heading with more open sky),
     * with her chest just above the skyline and below the clouds, then lifted until her head
     * and chest are in plain sight.
     */
    private static Vec3 placeAboveTheLand(Camera camera, ClientLevel level, LivingEntity viewer) {
        Vec3 eye = camera.m_90583_();
        float yaw = camera.m_90590_();
        // With the flag set, the level's m_151558_ value is the ceiling; otherwise clouds are
        // taken as 192.
        int cloudY = level.m_6042_().f_63856_() ? level.m_151558_() : OVERWORLD_CLOUDS;
        Heading chosen = scanHeading(level, eye, yaw, cloudY);
        // Side headings are tried only when the forward heading has less than 12 degrees of open
        // sky. Each side must beat the current pick by over 5 degrees, so a later offset has to
        // beat an earlier winning side, not just the forward heading.
        if (chosen.room() < Math.toRadians(12.0)) {
            for (int offset : new int[]{-24, 24, -42, 42}) {
                Heading side = scanHeading(level, eye, yaw + offset, cloudY);
                if (side.room() > chosen.room() + Math.toRadians(5.0)) {
                    chosen = side;
                }
            }
        }
        // Chest target is 7 degrees above the skyline. Example: skyline 5, cloud angle 30 gives
        // gapTop 24 and chest 12. A player looking up 20 degrees moves the chest to 20, while one
        // looking up 28 leaves it at 12.
        double chestAngle = chosen.skyline() + Math.toRadians(7.0);
        double lookUp = Math.toRadians(-camera.m_90589_());
        double gapTop = chosen.cloudAngle() - Math.toRadians(6.0);
        if (lookUp > chestAngle && lookUp < gapTop) {
            chestAngle = lookUp;
        }
        // The cap to gapTop applies only when the gap is wider than 6 degrees. With skyline 5 and
        // cloud angle 14, gapTop is 8, so the chest stays at 12, above the cloud margin.
        if (gapTop > chosen.skyline() + Math.toRadians(6.0)) {
            chestAngle = Math.min(chestAngle, gapTop);
        }
        double rad = Math.toRadians(chosen.yaw());
        // Height comes from the tangent of the chosen angle over the chosen distance. At 120
        // blocks and 12 degrees it is about 25.5 blocks above the eye, and the feet go 41.4 below
        // that.
        double chestY = eye.f_82480_ + Math.tan(chestAngle) * chosen.distance();
        // Uses the same -sin/+cos heading form as scanHeading, so the anchor lies on the swept
        // heading.
        Vec3 anchor = new Vec3(eye.f_82479_ - Math.sin(rad) * chosen.distance(), chestY - 41.4,
                eye.f_82481_ + Math.cos(rad) * chosen.distance());
        // Raises her 4 blocks at a time until rays to both head and chest reach them unblocked.
        // There are at most 8 checks, the last lift is not rechecked, and the total rise is capped
        // at 32 blocks.
        for (int step = 0; step < 8; step++) {
            Vec3 head = anchor.m_82520_(0.0, 61.199999999999996, 0.0);
            Vec3 chest = anchor.m_82520_(0.0, 41.4, 0.0);
            if (sees(level, eye, head, viewer) && sees(level, eye, chest, viewer)) {
                break;
            }
            anchor = anchor.m_82520_(0.0, 4.0, 0.0);
        }
        AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex land yaw={} skyline={} chest={} dist={} feet={} cloudY={}",
                chosen.yaw(), Math.toDegrees(chosen.skyline()), Math.toDegrees(chestAngle),
                chosen.distance(), anchor.f_82480_, cloudY);
        return anchor;
    }

    /** Sweeps one heading for the highest terrain angle and measures the open sky above it. */
    private static Heading scanHeading(ClientLevel level, Vec3 eye, float yaw, int cloudY) {
        // With nothing loaded ahead, the defaults stand: a skyline of -8 degrees and a ridge at
        // 80, which gives a distance of 120.
        double skyline = Math.toRadians(-8.0);
        double ridgeDist = 80.0;
        // 16 distances (20 to 170) times 3 side offsets (-8, 0, 8 degrees) gives 48 samples. Only
        // columns that m_7232_ accepts by chunk coordinates are read.
        for (double dist = 20.0; dist <= 170.0; dist += 10.0) {
            for (double side = -8.0; side <= 8.0; side += 8.0) {
                double rad = Math.toRadians(yaw + side);
                int x = Mth.m_14107_(eye.f_82479_ - Math.sin(rad) * dist);
                int z = Mth.m_14107_(eye.f_82481_ + Math.cos(rad) * dist);
                if (level.m_7232_(x >> 4, z >> 4)) {
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                    double angle = Math.atan2(top - eye.f_82480_, dist);
                    if (angle > skyline) {
                        skyline = angle;
                        ridgeDist = dist;
                    }
                }
            }
        }
        // m_14008_ keeps the distance between 90 and 140 blocks. A ridge at 30 gives 70 and is
        // raised to 90; a ridge at 120 gives 160 and is cut to 140.
        double distance = Mth.m_14008_(ridgeDist + 40.0, 90.0, 140.0);
        double cloudAngle = Math.atan2(cloudY - eye.f_82480_, distance);
        // room is the angle between the clouds and the skyline. placeAboveTheLand compares
        // headings by this value.
        return new Heading(yaw, skyline, cloudAngle, cloudAngle - skyline, distance);
    }

    /**
     * Traces block outlines, ignoring fluids. Any block hit counts as not visible.
     */
    private static boolean sees(ClientLevel level, Vec3 from, Vec3 to, LivingEntity viewer) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** One swept heading: skyline and cloud angles (radians), the room between them, and her distance. */
    private record Heading(float yaw, double skyline, double cloudAngle, double room, double distance) { }

    /** Poses the model standing still, head and body tilted down at the viewer, overlay layers hidden. */
    private static void standInTheSky(PlayerModel<LivingEntity> model, LivingEntity player, float age, float lookDown) {
        // Flags and the field set to zero are reset first, so state left by any earlier use of the
        // model does not leak into the pose.
        model.f_102608_ = 0.0F;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102818_ = 0.0F;
        model.m_6839_(player, 0.0F, 0.0F, 1.0F);
        model.m_6973_(player, 0.0F, 0.0F, age, 0.0F, lookDown);
        // The part assignments below follow m_6973_, so they are the values left on the parts when
        // the model renders. The head takes the full downward tilt, the body 0.35 of it, and the
        // arms splay by ±0.08 radians.
        float pitch = lookDown * 0.017453292F;
        model.f_102808_.f_104203_ = pitch;
        model.f_102808_.f_104204_ = 0.0F;
        model.f_102808_.f_104205_ = 0.0F;
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_102810_.f_104203_ = pitch * 0.35F;
        model.f_102810_.f_104204_ = 0.0F;
        model.f_102810_.f_104205_ = 0.0F;
        model.f_102811_.f_104203_ = 0.0F;
        model.f_102812_.f_104203_ = 0.0F;
        model.f_102811_.f_104204_ = 0.0F;
        model.f_102812_.f_104204_ = 0.0F;
        model.f_102811_.f_104205_ = 0.08F;
        model.f_102812_.f_104205_ = -0.08F;
        model.f_102813_.f_104203_ = 0.0F;
        model.f_102814_.f_104203_ = 0.0F;
        model.f_102813_.f_104204_ = 0.0F;
        model.f_102814_.f_104204_ = 0.0F;
        // Each of these six parts is hidden, so only the base layer is drawn.
        model.f_102809_.f_104207_ = false;
        model.f_103378_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;
        model.f_103375_.f_104207_ = false;
        model.f_103376_.f_104207_ = false;
        model.f_103377_.f_104207_ = false;
    }

    /**
     * Only the first call builds the model, with the boolean argument set to true. Every later
     * frame reuses the same instance.
     */
    private static PlayerModel<LivingEntity> alexModel() {
        if (alexModel == null) {
            alexModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171166_), true);
        }
        return alexModel;
    }

    // ----- Red wash over the final frame

    @SubscribeEvent
    public static void onFrameStart(TickEvent.RenderTickEvent event) {
        // Runs only at the START phase, so both painting events later in the same frame see a
        // cleared guard.
        if (event.phase != TickEvent.Phase.START) return;
        resolvedFrameDone = false;
    }

    /**
     * Without a shader pack the wash runs at AFTER_LEVEL, before the GUI, so HUD elements are
     * drawn over it unfiltered.
     */
    @SubscribeEvent
    public static void onLevel(RenderLevelStageEvent event) {
        if (!active || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (ShaderPackStatus.inUse()) {
            // Under shader packs the wash is painted from the GUI event instead.
            return;
        }
        paint(event.getPartialTick());
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (!active) {
            return;
        }
        if (ShaderPackStatus.inUse()) {
            paint(event.getPartialTick());
            return;
        }
        // Fallback when the chain has failed: a flat BLOOD fill over the whole window, drawn only
        // while mc.f_91080_ is null.
        if (chainFailed && Minecraft.m_91087_().f_91080_ == null) {
            int w = event.getWindow().m_85445_();
            int h = event.getWindow().m_85446_();
            event.getGuiGraphics().m_280509_(0, 0, w, h, BLOOD);
        }
    }

    /**
     * Skips frames already painted, frames after a failure, and frames while ShaderPackStatus
     * reports a shadow pass.
     */
    private static void paint(float partialTick) {
        if (resolvedFrameDone || chainFailed || ShaderPackStatus.renderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        if (now != lastHeartbeat) {
            lastHeartbeat = now;
            // Logs only when the counter is a multiple of 20, and only on the first paint call to
            // see that value.
            if (now % 20L == 0L) {
                AlexHorrorMod.LOGGER.info("[ThemeFinale] client heartbeat shaders={} chainFailed={} pitch={}",
                        ShaderPackStatus.inUse(), chainFailed,
                        mc.f_91074_ == null ? "none" : mc.f_91074_.m_146909_());
            }
        }
        RenderTarget main = mc.m_91385_();
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return;
        }
        // Set before the attempt, so a frame that throws is not retried from the second event in
        // the same frame.
        resolvedFrameDone = true;
        try {
            if (ShaderPackStatus.inUse()) {
                paintShader(mc, main, partialTick);
            } else {
                paintVanilla(mc, main, partialTick);
            }
        } catch (Throwable t) {
            // Both chains are closed on failure. Painting stays off until setActive(false), while
            // onGui draws the flat fill in place of the non-shader wash.
            chainFailed = true;
            AlexHorrorMod.LOGGER.warn("[ThemeFinale] red filter failed err={}", t.toString());
            closeChain();
            closeShaderChain();
        } finally {
            // Restore the default state the GUI render expects and rebind the main target.
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // The blits in paintShader leave other framebuffers bound, so the main target is bound
            // again here.
            main.m_83947_(true);
        }
    }

    private static void paintVanilla(Minecraft mc, RenderTarget main, float partialTick) throws Exception {
        PostChain chain = vanillaChain;
        if (chain == null) {
            vanillaChain = chain = new PostChain(mc.m_91097_(),
                    mc.m_91098_(), main, RED_EFFECT);
            chainWidth = main.f_83915_;
            chainHeight = main.f_83916_;
            chain.m_110025_(chainWidth, chainHeight);
            AlexHorrorMod.LOGGER.info("[ThemeFinale] vanilla red chain created {}x{}",
                    chainWidth, chainHeight);
        }
        // Resizing when the main target's size changes keeps the chain's buffers matched to it.
        // Passing through closeChain resets the stored size to -1.
        if (main.f_83915_ != chainWidth || main.f_83916_ != chainHeight) {
            chain.m_110025_(main.f_83915_, main.f_83916_);
            chainWidth = main.f_83915_;
            chainHeight = main.f_83916_;
        }
        chain.m_110023_(partialTick);
    }

    private static void paintShader(Minecraft mc, RenderTarget main, float partialTick) throws Exception {
        // A size change throws away both the copy and its chain, because the chain was built
        // against that copy.
        if (shaderCopy != null && (shaderCopy.f_83915_ != main.f_83915_ || shaderCopy.f_83916_ != main.f_83916_)) {
            closeShaderChain();
        }
        if (shaderCopy == null) {
            // No depth buffer: only colour is copied.
            shaderCopy = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            AlexHorrorMod.LOGGER.info("[ThemeFinale] shader red copy target {}x{}",
                    main.f_83915_, main.f_83916_);
        }
        // main -> copy; skip the filter if the blit fails.
        if (blitColor(main, shaderCopy) != 0) {
            warnBlit("copy-out");
            return;
        }
        // Built only after a successful first copy, with the copy as both input and output, so the
        // main target is touched only by the two blits.
        PostChain chain = shaderChain;
        if (chain == null) {
            shaderChain = chain = new PostChain(mc.m_91097_(),
                    mc.m_91098_(), shaderCopy, RED_EFFECT);
            chain.m_110025_(shaderCopy.f_83915_, shaderCopy.f_83916_);
            AlexHorrorMod.LOGGER.info("[ThemeFinale] shader red chain created");
        }
        chain.m_110023_(partialTick);
        // filtered copy -> main.
        if (blitColor(shaderCopy, main) != 0) {
            warnBlit("copy-back");
        }
    }

    /** Blits the colour buffer between framebuffers; returns the GL error code (0 if none). */
    private static int blitColor(RenderTarget from, RenderTarget to) {
        // Clearing any pending error first means the returned code reflects only these binds and
        // the blit.
        GlStateManager._getError();
        // GL_READ_FRAMEBUFFER / GL_DRAW_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36008, from.f_83920_);
        GlStateManager._glBindFramebuffer(36009, to.f_83920_);
        // GL_COLOR_BUFFER_BIT, GL_NEAREST
        GlStateManager._glBlitFrameBuffer(0, 0, from.f_83915_, from.f_83916_,
                0, 0, to.f_83915_, to.f_83916_,
                16384, 9728);
        return GlStateManager._getError();
    }

    private static void warnBlit(String step) {
        // Nothing in this class clears blitWarned, so only the first blit failure is ever logged.
        if (blitWarned) {
            return;
        }
        blitWarned = true;
        AlexHorrorMod.LOGGER.warn("[ThemeFinale] shader blit failed step={}", step);
    }

    private static void closeChain() {
        if (vanillaChain != null) {
            vanillaChain.close();
        }
        vanillaChain = null;
        // The -1 sentinel forces the next chain to record its own size.
        chainWidth = -1;
        chainHeight = -1;
    }

    /**
     * Releases the chain before its copy target. Both fields are nulled so paintShader rebuilds
     * them together.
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
}
