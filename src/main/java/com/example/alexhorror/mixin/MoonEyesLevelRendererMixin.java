/*
 * Hooks two points inside the LevelRenderer method named m_202423_, with remapping turned off. The
 * first hook replaces the texture argument of that method's second setShaderTexture call with
 * whatever MoonEyesSkyRenderer.moonTexture returns for it. The second hook runs right after the
 * third BufferUploader call in the same method and passes on the pose stack, so the eyes are drawn
 * under the transform in effect at that point.
 */
package com.example.alexhorror.mixin;

import com.example.alexhorror.client.MoonEyesSkyRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The moon eyes in the sky: while they are on, the vanilla moon is drawn with
 * the texture MoonEyesSkyRenderer gives, and the eyes are drawn at the moon's
 * pose right after it.
 */
@Mixin(LevelRenderer.class)
public class MoonEyesLevelRendererMixin {
    /**
     * ordinal 1 picks the second matching call and index 1 picks its ResourceLocation argument. If
     * the order of calls in the method changes, a different texture would be swapped.
     */
    @ModifyArg(
        method = "m_202423_", remap = false,
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V",
            ordinal = 1,
            remap = false
        ),
        index = 1
    )
    private ResourceLocation alexhorror$moonTexture(ResourceLocation moonTexture) {
        // The original texture is passed in, so the renderer has it available to return or to
        // replace.
        return MoonEyesSkyRenderer.moonTexture(moonTexture);
    }

    /**
     * shift AFTER runs once the third upload has happened. The handler's parameters must match the
     * target method's parameters followed by CallbackInfo, or the injection will not apply.
     */
    @Inject(
        method = "m_202423_", remap = false,
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/BufferUploader;m_231202_(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V",
            ordinal = 2,
            shift = At.Shift.AFTER,
            remap = false
        )
    )
    private void alexhorror$moonEyes(PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera,
            boolean foggy, Runnable skyFogSetup, CallbackInfo ci) {
        MoonEyesSkyRenderer.renderAtVanillaMoonPose(poseStack);
    }
}
