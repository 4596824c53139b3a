/*
 * Handles photo memories on the client in two flows. For capture, requestCapture records the
 * observer and the current camera settings. The tick handler waits one tick, renders a frame from
 * the observer's view and downsamples it to 320x180. A single daemon thread then encodes the PNG,
 * and the upload is sent from the client thread; the camera is restored afterwards. For display,
 * textureFor asks the server once per id, receiveMemoryImage registers the returned PNG as a
 * texture, and item frames draw it. Logging out clears pendingCapture, memoryTextures and
 * requestedMemories.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.PhotoMemoryController;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.PhotoMemoryImageRequestPacket;
import com.example.alexhorror.network.PhotoMemoryUploadPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhotoMemoryClient {
	/**
	 * Shown for a null id and for any id whose image has not arrived yet.
	 */
	private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation
			.withDefaultNamespace("textures/block/black_concrete.png");
	private static final int SHARED_CAPTURE_WIDTH = 320;
	private static final int SHARED_CAPTURE_HEIGHT = 180;
	private static final int MAX_SHARED_CAPTURE_BYTES = 262144;
	/**
	 * A single daemon thread runs encodes one at a time, in submission order, and never keeps the
	 * JVM alive.
	 */
	private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "AlexHorror-PhotoMemorySave");
		thread.setDaemon(true);
		return thread;
	});

	@Nullable
	private static PendingCapture pendingCapture;
	private static final Map<UUID, ResourceLocation> memoryTextures = new HashMap<>();
	private static final Set<UUID> requestedMemories = new HashSet<>();

	private PhotoMemoryClient() {
	}

	public static void requestCapture(int observerEntityId, UUID captureRequestId) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			return;
		}
		Entity observer = mc.f_91073_.m_6815_(observerEntityId);
		if (observer == null) {
			mc.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Observer entity is not visible on client yet."), false);
			return;
		}
		// The camera entity, camera type and f_92062_ flag are saved before anything changes, so
		// restoreCamera can put them back. A delay of 1 makes the capture run on the second
		// end-of-tick after this call. A newer request replaces any pending one.
		pendingCapture = new PendingCapture(observerEntityId, captureRequestId, mc.m_91288_(),
				mc.f_91066_.m_92176_(), mc.f_91066_.f_92062_, 1);
	}

	public static ResourceLocation textureFor(@Nullable UUID memoryId) {
		if (memoryId == null) {
			return FALLBACK_TEXTURE;
		}
		ResourceLocation current = memoryTextures.get(memoryId);
		if (current != null) {
			return current;
		}
		// Set.add returns false for an id already asked for, so each id is requested only once. A
		// failed decode leaves the id in the set, so it is not asked for again until logout clears
		// it.
		if (requestedMemories.add(memoryId)) {
			ModNetwork.CHANNEL.sendToServer(new PhotoMemoryImageRequestPacket(memoryId));
		}
		return FALLBACK_TEXTURE;
	}

	public static void receiveMemoryImage(UUID memoryId, byte[] pngBytes) {
		Minecraft mc = Minecraft.m_91087_();
		try {
			NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(pngBytes));
			ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("alexhorror",
					"dynamic/photo_memory/shared_" + memoryId.toString().replace("-", ""));
			mc.m_91097_().m_118495_(texture, new DynamicTexture(image));
			memoryTextures.put(memoryId, texture);
			requestedMemories.remove(memoryId);
		} catch (IOException exception) {
			AlexHorrorMod.LOGGER.warn("[PhotoMemory] failed to load shared memory image id={}", memoryId, exception);
		}
	}

	/** A photo memory in an item frame shows its picture across the frame, drawn as the game draws a map there. */
	@SubscribeEvent
	public static void onRenderItemInFrame(RenderItemInFrameEvent event) {
		CompoundTag tag = event.getItemStack().m_41783_();
		if (tag == null || !tag.m_128441_(PhotoMemoryController.NBT_PHOTO_MEMORY_ID)) {
			return;
		}
		ResourceLocation texture = textureFor(UUID.fromString(tag.m_128461_(PhotoMemoryController.NBT_PHOTO_MEMORY_ID)));
		VertexConsumer buffer = event.getMultiBufferSource().m_6299_(RenderType.m_110497_(texture));
		Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
		// 0.5 * 180 / 320 = 0.28125, so the quad is 1 wide and 0.5625 tall, matching the capture's
		// 16:9 shape. z = -0.001 lifts it just off the frame, and u runs from 0 at x = 0.5 to 1 at
		// x = -0.5.
		float halfHeight = 0.5F * SHARED_CAPTURE_HEIGHT / SHARED_CAPTURE_WIDTH;
		int light = event.getPackedLight();
		buffer.m_252986_(pose, 0.5F, -halfHeight, -0.001F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
		buffer.m_252986_(pose, -0.5F, -halfHeight, -0.001F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
		buffer.m_252986_(pose, -0.5F, halfHeight, -0.001F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
		buffer.m_252986_(pose, 0.5F, halfHeight, -0.001F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
		// Cancelling the event keeps the item from also being drawn the normal way.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || pendingCapture == null) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Without a level or player the capture is dropped. restoreCamera runs first because it
		// returns early once pendingCapture is null.
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			restoreCamera(mc);
			pendingCapture = null;
			return;
		}

		Entity observer = mc.f_91073_.m_6815_(pendingCapture.observerEntityId);
		if (observer == null) {
			// The camera has not been switched yet at this point, so dropping the request needs no
			// restore.
			pendingCapture = null;
			return;
		}
		if (pendingCapture.delayTicks > 0) {
			pendingCapture.delayTicks--;
			return;
		}

		// pendingCapture is cleared only after this returns, because the request id read and the
		// restore in the finally block both need it.
		captureObserverView(mc, observer);
		pendingCapture = null;
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		pendingCapture = null;
		memoryTextures.clear();
		requestedMemories.clear();
	}

	private static void captureObserverView(Minecraft mc, Entity observer) {
		try {
			// Hides the GUI, switches to first person and views from the observer. It then draws
			// one frame into the main target, so the screenshot shows the observer's view.
			mc.f_91066_.f_92062_ = true;
			mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
			mc.m_91118_(observer);

			RenderTarget target = mc.m_91385_();
			target.m_83947_(true);
			// Clear depth and color buffers.
			RenderSystem.clear(16640, Minecraft.f_91002_);
			mc.f_91063_.m_109089_(mc.m_91296_(), System.nanoTime(), new PoseStack());

			NativeImage fullCapture = Screenshot.m_92279_(mc.m_91385_());
			// The full-size image is closed here. The downsized copy passes to the save thread,
			// which closes it.
			NativeImage sharedCapture = resizeCapture(fullCapture);
			fullCapture.close();
			UUID requestId = pendingCapture.captureRequestId;
			SAVE_EXECUTOR.execute(() -> uploadCaptureAsync(mc, sharedCapture, requestId));
		} catch (Exception exception) {
			AlexHorrorMod.LOGGER.warn("[PhotoMemory] capture failed", exception);
			if (mc.f_91074_ != null) {
				mc.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Capture failed: "
						+ exception.getClass().getSimpleName()), false);
			}
		} finally {
			restoreCamera(mc);
		}
	}

	private static void uploadCaptureAsync(Minecraft mc, NativeImage sharedCapture, UUID requestId) {
		try {
			// Encoding runs on the save thread; the size check and the send go back to the client
			// thread through mc.execute.
			byte[] sharedPng = encodePngBytes(sharedCapture);

			mc.execute(() -> {
				// A PNG larger than 262144 bytes is only logged and never sent.
				if (sharedPng.length <= MAX_SHARED_CAPTURE_BYTES) {
					PhotoMemoryUploadPacket.sendToServer(requestId, sharedPng);
				} else {
					AlexHorrorMod.LOGGER.warn("[PhotoMemory] shared capture too large id={} bytes={}",
							requestId, sharedPng.length);
				}
			});
		} catch (Exception exception) {
			AlexHorrorMod.LOGGER.warn("[PhotoMemory] async upload encode failed id={}", requestId, exception);
			mc.execute(() -> {
				if (mc.f_91074_ != null) {
					mc.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Upload failed: "
							+ exception.getClass().getSimpleName()), false);
				}
			});
		} finally {
			// The image is closed on every path, after encodePngBytes is done with it.
			sharedCapture.close();
		}
	}

	private static NativeImage resizeCapture(NativeImage source) {
		NativeImage output = new NativeImage(SHARED_CAPTURE_WIDTH,
				SHARED_CAPTURE_HEIGHT, false);
		int sourceW = source.m_84982_();
		int sourceH = source.m_85084_();
		for (int outY = 0; outY < SHARED_CAPTURE_HEIGHT; outY++) {
			// Nearest-neighbour sampling: for a 1920x1080 source, outX 319 reads srcX 319 * 1920 /
			// 320 = 1914, and outY 179 reads srcY 1074. The min caps each index at the last row or
			// column.
			int srcY = Math.min(sourceH - 1, outY * sourceH / SHARED_CAPTURE_HEIGHT);
			for (int outX = 0; outX < SHARED_CAPTURE_WIDTH; outX++) {
				int srcX = Math.min(sourceW - 1, outX * sourceW / SHARED_CAPTURE_WIDTH);
				output.m_84988_(outX, outY, source.m_84985_(srcX, srcY));
			}
		}
		return output;
	}

	private static byte[] encodePngBytes(NativeImage image) throws IOException {
		// The PNG is written to a temp file and read back. The file is deleted in the finally
		// block either way, and a failed delete is ignored.
		Path temp = Files.createTempFile("alexhorror-photo-memory-", ".png");
		try {
			image.m_85066_(temp);
			return Files.readAllBytes(temp);
		} finally {
			try {
				Files.deleteIfExists(temp);
			} catch (IOException ignored) {
			}
		}
	}

	private static void restoreCamera(Minecraft mc) {
		if (pendingCapture == null) {
			return;
		}
		// A null stored camera falls back to the local player.
		mc.m_91118_(pendingCapture.previousCamera != null ? pendingCapture.previousCamera : mc.f_91074_);
		mc.f_91066_.m_92157_(pendingCapture.previousCameraType);
		mc.f_91066_.f_92062_ = pendingCapture.previousHideGui;
	}

	/**
	 * Holds one capture request in flight; only delayTicks changes after construction.
	 */
	private static final class PendingCapture {
		private final int observerEntityId;
		private final UUID captureRequestId;
		@Nullable
		private final Entity previousCamera;
		private final CameraType previousCameraType;
		private final boolean previousHideGui;
		private int delayTicks;

		private PendingCapture(int observerEntityId, UUID captureRequestId, @Nullable Entity previousCamera,
				CameraType previousCameraType, boolean previousHideGui, int delayTicks) {
			this.observerEntityId = observerEntityId;
			this.captureRequestId = captureRequestId;
			this.previousCamera = previousCamera;
			this.previousCameraType = previousCameraType;
			this.previousHideGui = previousHideGui;
			this.delayTicks = delayTicks;
		}
	}
}
