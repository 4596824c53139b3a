/*
 * Replaces the vanilla moon with an eye sprite while active. moonTexture returns a generated 1x1
 * texture in place of the vanilla moon texture, and renderAtVanillaMoonPose draws eye quads using
 * the caller's pose. setActive tells ShaderMoonReload about each change, and the ShaderMoonReload
 * pack queries choose one of three quad layouts. Both generated textures are built lazily on first
 * use and registered once under fixed names.
 */
package com.example.alexhorror.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Draws the moon eyes sprite at the vanilla moon's pose. */
public final class MoonEyesSkyRenderer {
	private static final ResourceLocation EYE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"alexhorror", "textures/entity/mooneyes.png");
	private static final ResourceLocation TRANSPARENT_MOON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"alexhorror", "moon_eyes_transparent_moon");
	private static final ResourceLocation SOLID_EYE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"alexhorror", "moon_eyes_solid");

	/** UV bounds of the eye region in mooneyes.png. */
	private static final float U0 = 0.140625f;
	private static final float U1 = 0.234375f;
	private static final float V0 = 0.1875f;
	private static final float V1 = 0.203125f;
	/**
	 * The sprite region is 0.09375 by 0.015625 in UV, a 6:1 ratio. HEIGHT = 80 / 6 (about 13.33)
	 * keeps that ratio, so the full strip is not stretched.
	 */
	private static final float WIDTH = 80f;
	private static final float HEIGHT = 80f / 6f;

	private static boolean active;
	private static boolean transparentMoonRegistered;
	private static boolean solidEyeRegistered;

	private MoonEyesSkyRenderer() {
	}

	public static void setActive(boolean value) {
		// Returning early when nothing changes means ShaderMoonReload.onMoonEyes only hears about
		// real transitions.
		if (active == value) {
			return;
		}
		active = value;
		ShaderMoonReload.onMoonEyes(value);
	}

	public static boolean isActive() {
		return active;
	}

	/** Ends moon eyes mode unless the shader reload schedules the restore itself. */
	public static void endAfterGlitch() {
		if (!active) {
			return;
		}
		// If the reload reports that it scheduled a restore, active stays true here; otherwise the
		// mode ends at once.
		if (!ShaderMoonReload.scheduleRestoreAfterGlitch()) {
			setActive(false);
		}
	}

	public static void renderAtVanillaMoonPose(PoseStack poseStack) {
		if (!active) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderTexture(0, EYE_TEXTURE);
		minecraft.m_91097_().m_118506_(EYE_TEXTURE).m_117960_(false, false);
		// Spread layout, drawn with the solid texture. baseW is 26.67, inner 6.67, eyeW 33.33 and
		// eyeH 8.33. Scaling inner by 0.88 places the quads at about -39.2..-5.87 and 5.87..39.2.
		if (ShaderMoonReload.packSpreadsEyes()) {
			RenderSystem.setShaderTexture(0, solidEyeTexture());
			float baseW = WIDTH / 3f;
			float inner = (WIDTH - baseW * 2f) * 0.25f;
			float eyeW = baseW * 1.25f;
			float eyeH = eyeW / 4f;
			// Pull both eyes slightly toward the center.
			float leftInner = -(inner * 0.88f);
			float rightInner = (inner * 0.88f);
			drawEyeQuad(poseStack, leftInner - eyeW, leftInner, eyeH, 0.0f, 1.0f);
			drawEyeQuad(poseStack, rightInner, rightInner + eyeW, eyeH, 0.0f, 1.0f);
		} else if (ShaderMoonReload.packDrawsSeparateOriginalEyes()) {
			// Separate layout: two 26.67-wide quads at the outer ends (-40..-13.33 and 13.33..40),
			// each using one half of the U range. The left quad gets the higher half because
			// drawEyeQuad maps u1 to the left edge.
			float eyeW = (WIDTH / 3f);
			drawEyeQuad(poseStack, -WIDTH / 2f, -WIDTH / 2f + eyeW, HEIGHT, 0.203125f, 0.234375f);
			drawEyeQuad(poseStack, WIDTH / 2f - eyeW, WIDTH / 2f, HEIGHT, 0.140625f, 0.171875f);
		} else {
			// Default layout: one 80-wide strip covering the whole eye region.
			drawEyeQuad(poseStack, -WIDTH / 2f, WIDTH / 2f, HEIGHT, 0.140625f, 0.234375f);
		}
	}

	private static ResourceLocation solidEyeTexture() {
		// This is built once per run; the flag is never reset, so the texture stays registered
		// across logouts.
		if (!solidEyeRegistered) {
			NativeImage image = new NativeImage(1, 1, false);
			image.m_84988_(0, 0, 0xFFFFFFFF);
			Minecraft.m_91087_().m_91097_().m_118495_(
					SOLID_EYE_TEXTURE, new DynamicTexture(image));
			solidEyeRegistered = true;
		}
		return SOLID_EYE_TEXTURE;
	}

	private static void drawEyeQuad(PoseStack poseStack, float left, float right, float height, float u0, float u1) {
		float halfHeight = height / 2f;
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
		// The quad lies in the plane y = -100 under the pose. The left corners take u1 and the
		// right corners take u0, which mirrors the sprite horizontally, and +halfHeight pairs with
		// V1.
		builder.m_252986_(poseStack.m_85850_().m_252922_(), left, -100f, halfHeight).m_7421_(u1, V1).m_5752_();
		builder.m_252986_(poseStack.m_85850_().m_252922_(), right, -100f, halfHeight).m_7421_(u0, V1).m_5752_();
		builder.m_252986_(poseStack.m_85850_().m_252922_(), right, -100f, -halfHeight).m_7421_(u0, V0).m_5752_();
		builder.m_252986_(poseStack.m_85850_().m_252922_(), left, -100f, -halfHeight).m_7421_(u1, V0).m_5752_();
		BufferUploader.m_231202_(builder.m_231175_());
	}

	/** Swap the rendered moon for a transparent texture while active. */
	public static ResourceLocation moonTexture(ResourceLocation vanillaMoonTexture) {
		if (!active) {
			return vanillaMoonTexture;
		}
		if (!transparentMoonRegistered) {
			// The single pixel is set to 0 and registered once; while active, every call reuses
			// it.
			NativeImage image = new NativeImage(1, 1, false);
			image.m_84988_(0, 0, 0);
			Minecraft.m_91087_().m_91097_().m_118495_(
					TRANSPARENT_MOON_TEXTURE, new DynamicTexture(image));
			transparentMoonRegistered = true;
		}
		return TRANSPARENT_MOON_TEXTURE;
	}
}
