/*
 * Plays a player's latest recorded voice clip back to them through a Simple Voice Chat locational
 * channel placed behind their eyes. forceTrigger checks the plugin and the clip, opens the channel
 * and adds the player to PLAYING. It then schedules a fixed-rate task on one daemon thread that
 * sends one stored frame every 20 ms. After the last frame, the task takes the player out of
 * PLAYING and cancels itself. canTrigger applies its own conditions instead: no playback running,
 * the API present, a clip at most ten minutes old, and the overworld survival check.
 */
package com.example.alexhorror;

import com.example.alexhorror.voice.VoiceChatPluginBridge;
import com.example.alexhorror.voice.VoiceClipStore;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Voice Echo - Alex plays the player's own last recorded words back to them, from just behind them,
 * through Simple Voice Chat.
 */
public final class VoiceEchoController {
    /**
     * 10 × 60 × 1000 = 600,000 ms, measured from the moment the clip's capture ended.
     */
    private static final long MAX_CLIP_AGE_MS = 10 * 60 * 1000L;
    private static final double BEHIND_DISTANCE = 3.0;
    /**
     * One frame is sent per 20 ms, so a 150-frame clip plays for about 3 seconds.
     */
    private static final long FRAME_MS = 20L;
    /**
     * A concurrent set, because the playback thread removes entries while the server thread adds
     * and reads them.
     */
    private static final Set<UUID> PLAYING = ServerScopedState.clearedOnServerStop(ConcurrentHashMap.newKeySet());
    /**
     * One thread runs every playback task in turn; it is a daemon so it does not keep the JVM
     * running.
     */
    private static final ScheduledExecutorService PLAYBACK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "AlexHorror-VoiceEcho");
        thread.setDaemon(true);
        return thread;
    });

    private VoiceEchoController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || PLAYING.contains(player.m_20148_()) || VoiceChatPluginBridge.getServerApi() == null) return false;
        VoiceClipStore.VoiceClip clip = VoiceClipStore.latestClip(player.m_20148_());
        return clip != null && System.currentTimeMillis() - clip.captureEndedAtMs() <= MAX_CLIP_AGE_MS
                && AlexWorldContext.isOverworldSurvivalPlayer(player);
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (!VoiceChatCompat.isVoiceChatInstalled()) return ControllerResult.failure("VOICECHAT_NOT_INSTALLED");
        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) return ControllerResult.failure("VOICECHAT_NOT_READY");
        if (PLAYING.contains(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        VoiceClipStore.VoiceClip clip = VoiceClipStore.latestClip(player.m_20148_());
        if (clip == null || clip.frames().isEmpty()) {
            AlexHorrorMod.LOGGER.info("[VoiceEcho] no_recording player={}", player.m_6302_());
            return ControllerResult.failure("NO_RECORDED_VOICE");
        }

        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // The source sits BEHIND_DISTANCE blocks back from the eyes along the flattened look
        // direction. With look (0.6, 0.5, 0.8), the flat part (0.6, 0, 0.8) already has length 1,
        // so the source lands at eyes − (1.8, 0, 2.4). When the flattened vector is near zero, as
        // when looking straight up or down, +z is used instead.
        Vec3 at = player.m_146892_().m_82546_((flat.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_()).m_82490_(BEHIND_DISTANCE));
        LocationalAudioChannel channel = api.createLocationalAudioChannel(UUID.randomUUID(), api.fromServerLevel(player.m_284548_()),
                api.createPosition(at.f_82479_, at.f_82480_, at.f_82481_));
        if (channel == null) return ControllerResult.failure("CHANNEL_FAILED");

        UUID playerId = player.m_20148_();
        String name = player.m_6302_();
        List<VoiceClipStore.VoiceFrame> frames = clip.frames();
        // next is the index of the frame to send. task lets the running job reach its own future
        // to cancel itself; it is filled only after scheduling returns, hence the null check
        // inside.
        AtomicInteger next = new AtomicInteger();
        AtomicReference<ScheduledFuture<?>> task = new AtomicReference<>();
        // The player is marked as playing before scheduling, so a second trigger is refused from
        // here on.
        PLAYING.add(playerId);
        task.set(PLAYBACK.scheduleAtFixedRate(() -> {
            int index = next.getAndIncrement();
            // Each run sends one frame; the first run after the last frame does the cleanup
            // instead of sending.
            if (index < frames.size()) {
                channel.send(frames.get(index).opusData());
                return;
            }
            PLAYING.remove(playerId);
            AlexHorrorMod.LOGGER.info("[VoiceEcho] finished player={} frames={}", name, frames.size());
            ScheduledFuture<?> self = task.get();
            // cancel(false) stops any further runs without interrupting the current one.
            if (self != null) self.cancel(false);
        }, 0L, FRAME_MS, TimeUnit.MILLISECONDS));
        AlexHorrorMod.LOGGER.info("[VoiceEcho] playing player={} clip={} frames={}", name, clip.clipId(), frames.size());
        return ControllerResult.success();
    }
}
