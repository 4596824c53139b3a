/*
 * Runs a short client-side flicker. start arms a countdown. On each end-of-tick, the tick handler
 * may pick a new random overlay alpha, and it plays the glitch sound once. The two render handlers
 * then draw a full-size black rectangle at that alpha over the HUD or over an open screen. All
 * state is static and shared between these handlers; logging out clears it and also switches
 * MoonEyesSkyRenderer off.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.registry.ModSounds;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short glitch flashes over HUD and screens. */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesScreenFlicker {

	private static int remainingTicks;
	private static int currentAlpha;
	private static int nextChangeTick;
	private static boolean firstFlashPending;
	private static boolean glitchSoundPlayed;

	private MoonEyesScreenFlicker() {
	}

	public static void start(int durationTicks) {
		// Duration is clamped to 0..60 ticks, and a value of 0 or less leaves the effect off.
		// Calling start while a flicker is running restarts it from scratch.
		remainingTicks = Math.max(0, Math.min(60, durationTicks));
		currentAlpha = 0;
		nextChangeTick = 0;
		// This forces the first alpha pick to be a visible flash of at least 90, so the sound
		// plays on that first pick.
		firstFlashPending = remainingTicks > 0;
		glitchSoundPlayed = false;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || remainingTicks <= 0) {
			return;
		}
		// The countdown drops before any pick is made, so start(1) ends on its first tick and
		// shows nothing.
		remainingTicks--;
		if (remainingTicks <= 0) {
			stop();
			return;
		}
		// This is a post-decrement, so a wait of n holds the alpha for n + 1 ticks, and nextInt(1,
		// 5) gives holds of 2 to 5 ticks. The initial 0 makes the first tick pick at once.
		if (nextChangeTick-- <= 0) {
			// Mostly see-through; show a black flash only sometimes.
			boolean showBlackFlash = firstFlashPending || ThreadLocalRandom.current().nextInt(4) == 0;
			firstFlashPending = false;
			currentAlpha = showBlackFlash
					? ThreadLocalRandom.current().nextInt(90, 181)
					: 0;
			nextChangeTick = ThreadLocalRandom.current().nextInt(1, 5);
			if (currentAlpha > 0 && !glitchSoundPlayed) {
				Minecraft.m_91087_().m_91106_()
						.m_120367_(SimpleSoundInstance.m_119755_(ModSounds.GLITCH_EFFECT.get(), 1.0F, 1.0F));
				glitchSoundPlayed = true;
			}
		}
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		stop();
		MoonEyesSkyRenderer.setActive(false);
	}

	private static void stop() {
		remainingTicks = 0;
		currentAlpha = 0;
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		if (Minecraft.m_91087_().f_91080_ != null) {
			return;
		}
		render(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_());
	}

	@SubscribeEvent
	public static void onRenderScreen(ScreenEvent.Render.Post event) {
		render(event.getGuiGraphics(), event.getScreen().f_96543_, event.getScreen().f_96544_);
	}

	private static void render(GuiGraphics graphics, int width, int height) {
		if (remainingTicks <= 0 || currentAlpha <= 0) {
			return;
		}
		// The alpha goes into the top byte with zero colour channels, so an alpha of 180 becomes
		// 0xB4000000, a translucent black.
		graphics.m_280509_(0, 0, width, height, currentAlpha << 24);
	}
}
