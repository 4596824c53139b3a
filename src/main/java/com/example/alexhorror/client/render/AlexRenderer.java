/*
 * Draws AlexEntity through CrawlingAlexModel plus four extra layers: the held item, pulsing
 * glowing eyes, a tint pass for the dark variant, and a cobweb block during COBWEB_REACH.
 * Sky-finale entities are always accepted by m_5523_ and skip the parent render. They are drawn
 * into a private buffer while fog start and end are temporarily set to Float.MAX_VALUE. Eye glow
 * runs on per-id state in GLOW_STATES: a delayed first check, then random rolls whose chance
 * depends on distance, m_142582_ and night. A successful roll starts a 2–4 s pulse, followed by a
 * 10–20 s cooldown. A nonzero lean tilts the pose before the parent's m_7523_ runs.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.client.model.CrawlingAlexModel;
import com.example.alexhorror.entity.AlexEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AlexRenderer extends HumanoidMobRenderer<AlexEntity, PlayerModel<AlexEntity>> {

    private static final ResourceLocation ALEX_TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/alex.png");

    private static final ResourceLocation ALEX_DARK_TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/dark_alex.png");

    private static final ResourceLocation ALEX_EYES_TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/alexeyesfix.png");

    private static final boolean DEBUG_FORCE_ALWAYS_GLOW = false;
    private static final boolean DEBUG_EYES_LOGGING = false;
    private static long lastEyesDebugLogMs = 0L;

    /**
     * Distance bands for the eye chance: below DIST_MIN it is 0, the two middle bands are
     * interpolated, and DIST_FAR and beyond is flat.
     */
    private static final double DIST_MIN = 20.0;
    private static final double DIST_MID = 28.0;
    private static final double DIST_FAR = 40.0;

    /**
     * Upper limit once the night bonus is added; daytime chances are capped at 0.35 instead.
     */
    private static final float NIGHT_CHANCE_CAP = 0.60f;

    private static final int PULSE_MIN_MS = 2000;
    private static final int PULSE_MAX_MS = 4000;

    private static final int COOLDOWN_MIN_MS = 10000;
    private static final int COOLDOWN_MAX_MS = 20000;

    private static final int RETRY_MIN_MS = 2500;
    private static final int RETRY_MAX_MS = 5000;

    private static final int FIRST_CHECK_MIN_MS = 350;
    private static final int FIRST_CHECK_MAX_MS = 1200;

    /**
     * Keyed by m_19879_, so entities with different ids pulse independently.
     */
    private static final Map<Integer, GlowPulseState> GLOW_STATES = new HashMap<>();
    private static boolean loggedSkyRender;
    /**
     * One buffer shared by every sky-finale draw.
     */
    private static final BufferBuilder SKY_BUFFER = new BufferBuilder(2048);

    public AlexRenderer(EntityRendererProvider.Context context) {
        super(context, new CrawlingAlexModel(context.m_174023_(ModelLayers.f_171166_)), 0.5f);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new AlexEyesGlowLayer(this));
        this.m_115326_(new DarkAlexTintLayer(this));
        this.m_115326_(new HeldCobwebLayer(this, context.m_234597_()));
    }

    private static void debugEyesLog(AlexEntity entity, String phase) {
    }

    /**
     * Night means a window of the day cycle or a dark sky. For example, m_46468_ of 30000 gives
     * 6000, which is outside 13000..23000, so glow then depends on m_7445_() being at least 8.
     */
    private static boolean shouldGlowByWorldTime(AlexEntity entity) {
        if (entity == null || entity.m_9236_() == null) return false;
        long dayTime = entity.m_9236_().m_46468_() % 24000L;
        boolean nightWindow = dayTime >= 13000L && dayTime <= 23000L;
        boolean darkSky = entity.m_9236_().m_7445_() >= 8;
        return nightWindow || darkSky;
    }

    private static boolean isNightLike(AlexEntity entity) {
        return shouldGlowByWorldTime(entity);
    }

    /**
     * nextInt excludes its upper bound, hence the +1: randomRange(2000, 4000) can return 4000.
     */
    private static int randomRange(int minInclusive, int maxInclusive) {
        return ThreadLocalRandom.current().nextInt(minInclusive, maxInclusive + 1);
    }

    /**
     * Clamps t, so values outside 0..1 return an endpoint instead of extrapolating.
     */
    private static float lerp(float a, float b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        return a + (b - a) * t;
    }

    /**
     * By day, in sight, at dist 24: t = (24 - 20) / 8 = 0.5 and chance = 0.115. At night the same
     * case gives 0.115 + 0.15 + 0.03 = 0.295. Out of sight by day it becomes 0.115 × 0.7 = 0.0805.
     */
    private static float computeDistanceWeightedChance(AlexEntity alex, LocalPlayer player, double dist) {
        if (player == null || alex == null) {
            return 0.0f;
        }

        if (dist < DIST_MIN) {
            return 0.0f;
        }

        boolean night = isNightLike(alex);
        float chance;

        if (dist < DIST_MID) {
            float t = (float)((dist - DIST_MIN) / (DIST_MID - DIST_MIN));
            chance = lerp(0.08f, 0.15f, t);
            if (night) {
                chance += lerp(0.10f, 0.20f, t);
            }
        } else if (dist < DIST_FAR) {
            float t = (float)((dist - DIST_MID) / (DIST_FAR - DIST_MID));
            chance = lerp(0.18f, 0.30f, t);
            if (night) {
                chance += lerp(0.15f, 0.25f, t);
            }
        } else {
            // At night this value reaches the cap once the 0.03 bonus is added: 0.63 is clipped to
            // 0.60.
            chance = night ? 0.60f : 0.30f;
        }

        // When m_142582_ is false the chance keeps 70% of its value. This happens before the night
        // bonus, so the bonus itself is not reduced.
        if (!player.m_142582_(alex)) {
            chance *= 0.70f;
        }

        if (night) {
            chance += 0.03f;
        }

        if (night && chance > NIGHT_CHANCE_CAP) {
            chance = NIGHT_CHANCE_CAP;
        }
        if (!night && chance > 0.35f) {
            chance = 0.35f;
        }
        if (chance < 0.0f) {
            chance = 0.0f;
        }
        return chance;
    }

    /**
     * While a pulse lasts, this returns true without rolling. When a pulse ends, a cooldown is
     * scheduled. Otherwise it rolls once nextCheckMs has passed, which either starts a pulse or
     * schedules a retry.
     */
    private static boolean shouldRenderEyesNow(AlexEntity alex) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || alex == null || alex.m_9236_() == null) {
            return false;
        }

        int id = alex.m_19879_();
        long now = System.currentTimeMillis();
        // A new id waits 350–1200 ms before its first roll, so the eyes never light on the first
        // call for an Alex.
        GlowPulseState state = GLOW_STATES.computeIfAbsent(
                id,
                k -> new GlowPulseState(now + randomRange(FIRST_CHECK_MIN_MS, FIRST_CHECK_MAX_MS))
        );

        if (state.glowing) {
            if (now <= state.pulseEndMs) {
                return true;
            }
            // Ending a pulse schedules a 10–20 s cooldown, and the check below then returns false
            // at once, so no new pulse starts on the same call.
            state.glowing = false;
            state.nextCheckMs = now + randomRange(COOLDOWN_MIN_MS, COOLDOWN_MAX_MS);
        }

        if (now < state.nextCheckMs) {
            return false;
        }

        double dist = player.m_20270_(alex);
        float chance = computeDistanceWeightedChance(alex, player, dist);

        // The first roll for each Alex uses a minimum chance.
        if (!state.firstAssistUsed) {
            // For example, at dist 10 the computed chance is 0, yet the first roll still succeeds
            // 22% of the time by day and 45% at night.
            final float assistFloor = isNightLike(alex) ? 0.45f : 0.22f;
            if (chance < assistFloor) {
                chance = assistFloor;
            }
        }

        float roll = ThreadLocalRandom.current().nextFloat();
        boolean trigger = roll < chance;
        // This is set whether or not the roll succeeds, so the floor is used once per id.
        state.firstAssistUsed = true;

        if (trigger) {
            int pulseMs = randomRange(PULSE_MIN_MS, PULSE_MAX_MS);
            state.glowing = true;
            state.pulseEndMs = now + pulseMs;
            return true;
        }

        // A failed roll waits only 2.5–5 s, not the longer post-pulse cooldown.
        state.nextCheckMs = now + randomRange(RETRY_MIN_MS, RETRY_MAX_MS);
        return false;
    }

    @Override
    public boolean m_5523_(AlexEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (entity.isSkyFinale()) {
            // The flag is static, so only the first accepted sky-finale render across all entities
            // is logged.
            if (!loggedSkyRender) {
                loggedSkyRender = true;
                AlexHorrorMod.LOGGER.info("[ThemeFinale] renderer accepted sky alex id={} pos={}",
                        entity.m_19879_(), entity.m_20183_().m_123344_());
            }
            return true;
        }
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Override
    protected RenderType m_7225_(AlexEntity entity, boolean visibleToMe, boolean transparent, boolean outline) {
        if (entity.isSkyFinale()) {
            // Same RenderType that renderInTheSky draws with.
            return RenderType.m_110473_(this.m_5478_(entity));
        }
        return super.m_7225_(entity, visibleToMe, transparent, outline);
    }

    @Override
    public ResourceLocation m_5478_(AlexEntity entity) {
        // For dark variants the dark texture replaces the base one, and DarkAlexTintLayer draws it
        // again.
        if (entity != null && entity.isDarkVariant()) {
            return ALEX_DARK_TEXTURE;
        }
        return ALEX_TEXTURE;
    }

    @Override
    public void m_7392_(AlexEntity entity, float entityYaw, float partialTicks, PoseStack pose,
                         MultiBufferSource buffer, int packedLight) {
        inhibitEMFAnimations(entity);
        if (entity.isSkyFinale()) {
            renderInTheSky(entity, entityYaw, partialTicks, pose, buffer, packedLight);
            return;
        }
        super.m_7392_(entity, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    private void renderInTheSky(AlexEntity entity, float entityYaw, float partialTicks, PoseStack pose,
                                MultiBufferSource buffer, int packedLight) {
        // Fog values are captured first so they can be restored after m_109911_ runs with both set
        // to Float.MAX_VALUE.
        float prevFogStart = RenderSystem.getShaderFogStart();
        float prevFogEnd = RenderSystem.getShaderFogEnd();
        pose.m_85836_();
        float interpBody = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        // The head value is made relative to the interpolated body value.
        float interpHead = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_) - interpBody;
        float interpPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        // This calls the override below, so lean also applies in the sky.
        this.m_7523_(entity, pose, entity.f_19797_ + partialTicks, interpBody, partialTicks);
        pose.m_85841_(-16f, -16f, 16f);
        pose.m_252880_(0f, -1.501f, 0f);
        // Zeroing f_102608_ makes a TELEKINESIS pose take the model's hold branch here.
        this.f_115290_.f_102608_ = 0f;
        this.f_115290_.f_102609_ = false;
        this.f_115290_.f_102610_ = false;
        this.f_115290_.m_6839_(entity, 0f, 0f, partialTicks);
        // Limb swing inputs are 0. The model's crawl cycle reads only ageInTicks, so it still
        // animates.
        this.f_115290_.m_6973_(entity, 0f, 0f, entity.f_19797_ + partialTicks, interpHead, interpPitch);
        MultiBufferSource.BufferSource consumers = MultiBufferSource.m_109898_(SKY_BUFFER);
        VertexConsumer vc = consumers.m_6299_(RenderType.m_110473_(this.m_5478_(entity)));
        // Alpha is 0.7.
        this.f_115290_.m_7695_(pose, vc, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 0.7f);
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        consumers.m_109911_();
        RenderSystem.setShaderFogStart(prevFogStart);
        RenderSystem.setShaderFogEnd(prevFogEnd);
        // Pops the state pushed by m_85836_ at the start.
        pose.m_85849_();
    }

    /**
     * Looks the interface up by name on every call. If it is absent, the entity does not implement
     * it, or a method is missing, rendering carries on unchanged.
     */
    private void inhibitEMFAnimations(AlexEntity entity) {
        try {
            Class<?> clazz = Class.forName("traben.entity_model_features.models.IEMFEntity");
            if (clazz.isInstance(entity)) {
                Method suppressMethod = clazz.getMethod("emf$setAnimationSuppressed", boolean.class);
                Method modelMethod = clazz.getMethod("emf$setModelSuppressed", boolean.class);
                suppressMethod.invoke(entity, true);
                modelMethod.invoke(entity, true);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void m_7523_(AlexEntity entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTicks) {
        float lean = entity.getLean();
        if (lean != 0f) {
            float yaw = rotationYaw * ((float) Math.PI / 180f);
            Vector3f sideways = new Vector3f(-Mth.m_14089_(yaw), 0f, -Mth.m_14031_(yaw));
            Vector3f axis = new Vector3f(0f, 1f, 0f).cross(sideways).normalize();
            pose.m_252781_(new Quaternionf().rotationAxis(lean * ((float) Math.PI / 180f), axis));
        }

        // Lean is applied first, so the parent's transforms compose after it.
        super.m_7523_(entity, pose, ageInTicks, rotationYaw, partialTicks);
    }

    private static class AlexEyesGlowLayer extends RenderLayer<AlexEntity, PlayerModel<AlexEntity>> {
        public AlexEyesGlowLayer(RenderLayerParent<AlexEntity, PlayerModel<AlexEntity>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, AlexEntity entity,
                            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            debugEyesLog(entity, "layer_enter");

            if (entity == null || entity.m_9236_() == null) {
                debugEyesLog(entity, "skip_no_level");
                return;
            }

            // Pulse state decides only whether this pass draws; the base model is drawn
            // regardless.
            if (!shouldRenderEyesNow(entity)) {
                debugEyesLog(entity, "skip_pulse_state");
                return;
            }

            VertexConsumer vc = buffer.m_6299_(RenderType.m_110488_(ALEX_EYES_TEXTURE));
            // A fixed light value replaces packedLight, so this pass does not vary with the
            // entity's lighting.
            this.m_117386_().m_7695_(pose, vc, 0xF00000, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
            debugEyesLog(entity, "rendered");
        }
    }

    private static class DarkAlexTintLayer extends RenderLayer<AlexEntity, PlayerModel<AlexEntity>> {

        /**
         * Colour factors and alpha passed to m_7695_ with ALEX_DARK_TEXTURE over the already dark
         * base model.
         */
        private static final float TINT_R = 0.40f;
        private static final float TINT_G = 0.40f;
        private static final float TINT_B = 0.40f;
        private static final float TINT_A = 0.92f;

        public DarkAlexTintLayer(RenderLayerParent<AlexEntity, PlayerModel<AlexEntity>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight,
                            AlexEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks,
                            float netHeadYaw, float headPitch) {

            if (entity == null || !entity.isDarkVariant()) return;

            ResourceLocation texture = ALEX_DARK_TEXTURE;

            VertexConsumer vc =
                    buffer.m_6299_(RenderType.m_110473_(texture));

            this.m_117386_().m_7695_(
                    pose,
                    vc,
                    packedLight,
                    OverlayTexture.f_118083_,
                    TINT_R,
                    TINT_G,
                    TINT_B,
                    TINT_A
            );
        }
    }

    /**
     * nextCheckMs and pulseEndMs hold System.currentTimeMillis values; pulseEndMs is read only
     * while glowing is true.
     */
    private static final class GlowPulseState {
        boolean glowing;
        boolean firstAssistUsed;
        long nextCheckMs;
        long pulseEndMs;

        GlowPulseState(long nextCheckMs) {
            this.nextCheckMs = nextCheckMs;
        }
    }

    private static class HeldCobwebLayer extends RenderLayer<AlexEntity, PlayerModel<AlexEntity>> {
        private final BlockRenderDispatcher blocks;

        HeldCobwebLayer(RenderLayerParent<AlexEntity, PlayerModel<AlexEntity>> parent, BlockRenderDispatcher blocks) {
            super(parent);
            this.blocks = blocks;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight,
                            AlexEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Only COBWEB_REACH draws the block, the same pose in which the model raises
            // f_102811_.
            if (entity.getScenePose() != AlexEntity.ScenePose.COBWEB_REACH) {
                return;
            }

            // The push and the matching m_85849_ keep the arm and block adjustments from reaching
            // later layers.
            pose.m_85836_();
            this.m_117386_().m_6002_(HumanoidArm.RIGHT, pose);
            pose.m_252880_(-0.03f, 0.65f, 0.0f);
            pose.m_85841_(0.6f, 0.6f, 0.6f);
            pose.m_252880_(-0.5f, -0.5f, -0.5f);
            this.blocks.m_110912_(Blocks.f_50033_.m_49966_(), pose, buffer, packedLight, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }
}
