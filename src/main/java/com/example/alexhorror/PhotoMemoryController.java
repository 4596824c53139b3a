/*
 * Runs a one-time photo scene per player: forceTrigger spawns a hidden, cinematic-mode Alex behind
 * the player, records a Capture in ACTIVE and sends that player's client a capture request naming
 * her. The client's PNG comes back through PhotoMemoryUploadPacket, which stores it only while
 * awaitsUpload confirms that the request is the player's pending one. On every server tick,
 * onServerTick checks each Capture for a stored image. Once an image exists or the timeout passes,
 * the observer is discarded, and after an upload hangPhotos puts photograph-holding item frames
 * near the recorded home position. canTrigger is a separate yes/no check that adds a minimum
 * distance from home, which forceTrigger does not test.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.ExposureIntegrationCompat;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.PhotoMemoryCapturePacket;
import com.example.alexhorror.network.PhotoMemoryUploadPacket;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Photo Memory - Alex, unseen behind the player, takes a picture of them (the client renders it from her
 * eyes and uploads it); the pictures then hang in item frames on the walls around the player's bed.
 * Needs Exposure, whose photograph items carry the pictures.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhotoMemoryController {
    /**
     * NBT key under which each hung photograph's tag stores the capture request id as a string,
     * tying the item to the image that PhotoMemoryUploadPacket.image returns for that id.
     */
    public static final String NBT_PHOTO_MEMORY_ID = "alexhorror_photo_memory";

    /**
     * Registry id of the Exposure photograph item, looked up each time it is needed; if the item
     * is missing, forceTrigger fails and hangPhotos hangs nothing.
     */
    private static final ResourceLocation PHOTOGRAPH = new ResourceLocation("exposure", "photograph");
    private static final double OBSERVER_DISTANCE = 6.0;
    /**
     * canTrigger compares against this value squared (32 * 32 = 1024), so no square root is taken.
     */
    private static final double MIN_AWAY_FROM_HOME = 32.0;
    private static final int MAX_FRAMES = 3;
    /**
     * At 20 ticks per second, the client has about ten seconds to upload before the capture is
     * dropped without frames.
     */
    private static final int UPLOAD_TIMEOUT_TICKS = 200;
    /**
     * Holds one capture per player UUID. A second trigger for the same player is refused while an
     * entry exists, and onServerTick removes the entry when the capture finishes.
     */
    private static final Map<UUID, Capture> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private PhotoMemoryController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        // Returns false for a null player, when the Exposure hooks are unavailable, or while the
        // player already has a capture pending.
        if (player == null || !ExposureIntegrationCompat.canUseCameraExtraDataHooks() || ACTIVE.containsKey(player.m_20148_())) return false;
        BlockPos home = player.m_8961_();
        // Needs a non-null home more than 32 blocks away; unlike forceTrigger, it does not check
        // which dimension the home is in.
        return AlexWorldContext.isOverworldSurvivalPlayer(player) && home != null
                && home.m_123331_(player.m_20183_()) > MIN_AWAY_FROM_HOME * MIN_AWAY_FROM_HOME;
    }

    /**
     * The checks run in a fixed order and the first one that fails names the result; for example,
     * a player with no spawn set in the overworld gets NO_HOME. On success the observer is in the
     * world and the client has been sent its capture request.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (!ExposureIntegrationCompat.canUseCameraExtraDataHooks()) {
            AlexHorrorMod.LOGGER.info("[PhotoMemory] skipped player={} reason=exposure_not_loaded", player.m_6302_());
            return ControllerResult.failure("EXPOSURE_NOT_INSTALLED");
        }
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        BlockPos home = player.m_8961_();
        if (home == null || !player.m_8963_().equals(Level.f_46428_)) return ControllerResult.failure("NO_HOME");
        Item photograph = ForgeRegistries.ITEMS.getValue(PHOTOGRAPH);
        // The item is checked here, before any entity is created, so a failure leaves nothing to
        // clean up.
        if (photograph == null) return ControllerResult.failure("NO_PHOTOGRAPH_ITEM");

        ServerLevel level = player.m_284548_();
        AlexEntity observer = ModEntities.ALEX.get().m_20615_(level);
        if (observer == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 look = player.m_20154_();
        // Only the look vector's x and z are used, so the offset of OBSERVER_DISTANCE follows the
        // player's horizontal facing whatever their pitch.
        Vec3 behind = player.m_20182_().m_82546_(new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82541_().m_82490_(OBSERVER_DISTANCE));
        observer.m_7678_(behind.f_82479_, player.m_20186_(), behind.f_82481_, player.m_146908_(), 0.0F);
        // All settings are applied before level.m_7967_ adds her, so she enters the level already
        // set to gaze at the player.
        observer.m_6842_(true);
        observer.m_20242_(true);
        observer.setCinematicControlledMode(true);
        observer.setForcedGazeTarget(player);
        observer.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(observer);

        UUID requestId = UUID.randomUUID();
        // The Capture is stored before the packet is sent, so an upload answering this request
        // finds it in ACTIVE. The home read at this point is the position hangPhotos later uses.
        ACTIVE.put(player.m_20148_(), new Capture(requestId, observer.m_20148_(), home));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PhotoMemoryCapturePacket(observer.m_19879_(), requestId));
        AlexHorrorMod.LOGGER.info("[PhotoMemory] capture_requested player={} request={} home={}", player.m_6302_(), requestId, home);
        return ControllerResult.success();
    }

    /** Whether this player's capture in progress is the one with this request id. */
    public static boolean awaitsUpload(UUID playerId, UUID requestId) {
        // PhotoMemoryUploadPacket.handle calls this, so no image is stored for an upload with a
        // stale id, with another player's id, or arriving after onServerTick has dropped the
        // capture.
        Capture capture = ACTIVE.get(playerId);
        return capture != null && capture.requestId.equals(requestId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each capture is counted once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        // An explicit iterator lets finished captures be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Capture>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Capture> entry = iterator.next();
            Capture capture = entry.getValue();
            capture.ticks++;
            boolean uploaded = PhotoMemoryUploadPacket.image(capture.requestId) != null;
            // A capture stays pending until an image for its id is stored or it reaches 200 ticks;
            // whichever comes first ends it on that tick.
            if (!uploaded && capture.ticks < UPLOAD_TIMEOUT_TICKS) continue;

            ServerLevel level = server.m_129783_();
            Entity observer = level.m_8791_(capture.observerId);
            // The observer is looked up by UUID in server.m_129783_() and discarded whether or not
            // the upload arrived.
            if (observer != null) observer.m_146870_();
            // Only an uploaded capture gets frames. Its image stays in PhotoMemoryUploadPacket's
            // map after the entry here is removed, keyed by the same id the photographs carry.
            int frames = uploaded ? hangPhotos(level, capture) : 0;
            AlexHorrorMod.LOGGER.info("[PhotoMemory] finished player={} uploaded={} frames={}", entry.getKey(), uploaded, frames);
            iterator.remove();
        }
    }

    /** Frames on the walls around the bed, each holding a photograph of this memory. */
    private static int hangPhotos(ServerLevel level, Capture capture) {
        Item photograph = ForgeRegistries.ITEMS.getValue(PHOTOGRAPH);
        if (photograph == null) return 0;
        int hung = 0;
        // Tries each horizontal direction in turn and stops once MAX_FRAMES frames exist, so at
        // most three of the four directions get a photo.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (hung >= MAX_FRAMES) break;
            // Each direction starts from the block above home and walks out at most four blocks. A
            // block ahead that passes m_280555_ gets a frame in the current block, facing the
            // opposite direction, while a block ahead that is neither that nor empty ends the
            // direction.
            BlockPos air = capture.home.m_7494_();
            for (int step = 1; step <= 4; step++) {
                BlockPos next = air.m_121945_(direction);
                // Worked example from the test: with home at 3100 65 100 and stone at z 98, the
                // walk starts at 3100 66 100. The northward step finds 3100 66 99 empty and moves
                // there, then 3100 66 98 is stone, so the frame goes at 3100 66 99.
                if (level.m_8055_(next).m_280555_()) {
                    ItemFrame frame = new ItemFrame(level, air, direction.m_122424_());
                    ItemStack photo = new ItemStack(photograph);
                    // The request id in the tag links this item to the uploaded image; each frame
                    // gets its own new stack.
                    photo.m_41784_().m_128359_(NBT_PHOTO_MEMORY_ID, capture.requestId.toString());
                    frame.m_31805_(photo);
                    level.m_7967_(frame);
                    hung++;
                    break;
                }
                if (!level.m_46859_(next)) break;
                air = next;
            }
        }
        return hung;
    }

    /**
     * Per-player record kept in ACTIVE; ticks counts the server ticks since the request and is
     * changed only in onServerTick.
     */
    private static final class Capture {
        private final UUID requestId;
        private final UUID observerId;
        private final BlockPos home;
        private int ticks;

        private Capture(UUID requestId, UUID observerId, BlockPos home) {
            this.requestId = requestId;
            this.observerId = observerId;
            this.home = home;
        }
    }
}
