// Stand-in for Simple Voice Chat's plugin manager and voice server: loads @ForgeVoicechatPlugin classes, posts their events, and carries a player's microphone audio in its own encoding (one frame per byte of the spoken words' UTF-8 text; a decoded frame is 20 ms of 48 kHz PCM whose first sample is that byte, the rest silence).
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.dev.Console;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

public final class PluginManager {
    public static final int FRAME_SAMPLES = 960;
    private static final PluginManager INSTANCE = new PluginManager();
    private final List<Class<?>> eventTypes = new ArrayList<>();
    private final List<Consumer<Object>> listeners = new ArrayList<>();
    private final VoicechatServerApi api = new VoicechatServerApi() {
        public OpusDecoder createDecoder() {
            return new OpusDecoder() {
                public short[] decode(byte[] data) {
                    short[] pcm = new short[FRAME_SAMPLES];
                    // Simple Voice Chat decodes real opus audio. This decoder instead copies each
                    // input byte, read as unsigned (0 to 255), into one sample. The remaining
                    // samples up to 960 stay zero, and any bytes past 960 are dropped.
                    for (int i = 0; i < Math.min(data.length, FRAME_SAMPLES); i++) pcm[i] = (short) (data[i] & 0xFF);
                    return pcm;
                }

                // Nothing is freed here, because this decoder holds no native state.
                public void close() { }
            };
        }

        public de.maxhenkel.voicechat.api.ServerLevel fromServerLevel(Object level) { return () -> level; }

        public de.maxhenkel.voicechat.api.Position createPosition(double x, double y, double z) {
            return new de.maxhenkel.voicechat.api.Position() {
                public double getX() { return x; }

                public double getY() { return y; }

                public double getZ() { return z; }
            };
        }

        /** The players hear the channel: its frames are decoded back to the words and printed once a short silence ends them. */
        public de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel createLocationalAudioChannel(UUID channelId,
                de.maxhenkel.voicechat.api.ServerLevel level, de.maxhenkel.voicechat.api.Position at) {
            java.io.ByteArrayOutputStream words = new java.io.ByteArrayOutputStream();
            java.util.concurrent.atomic.AtomicLong last = new java.util.concurrent.atomic.AtomicLong();
            // Real channels play the frames as sound to nearby players. This one buffers the bytes
            // as UTF-8 text and prints them once 200 ms pass with no further send, since each send
            // restarts that wait. For example, three sends 50 ms apart print one line, 200 ms
            // after the third send.
            return data -> {
                synchronized (words) {
                    words.write(data, 0, data.length);
                    long mine = last.incrementAndGet();
                    java.util.concurrent.CompletableFuture.delayedExecutor(200, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        synchronized (words) {
                            if (last.get() != mine || words.size() == 0) return;
                            Console.print("voicechat", String.format("heard at %.1f %.1f %.1f: %s", at.getX(), at.getY(), at.getZ(),
                                    words.toString(StandardCharsets.UTF_8)));
                            words.reset();
                        }
                    });
                }
            };
        }
    };
    private boolean running;

    public static PluginManager instance() { return INSTANCE; }

    /** Where the voice chat mod is installed: loads the plugins among the mods' classes and starts and stops with the server. */
    public void loadPlugins(Collection<Class<?>> classes) {
        if (!ModList.get().isLoaded("voicechat")) return;
        for (Class<?> c : classes) {
            if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class)) continue;
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) c.getConstructor().newInstance();
                plugin.initialize(api);
                plugin.registerEvents(this::register);
                Console.print("voicechat", "loaded plugin " + plugin.getPluginId());
            } catch (ReflectiveOperationException | RuntimeException e) {
                Console.print("voicechat", "could not load plugin " + c.getName() + ": " + e);
            }
        }
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStartedEvent.class, e -> {
            running = true;
            post((VoicechatServerStartedEvent) () -> api);
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, e -> {
            running = false;
            post((VoicechatServerStoppedEvent) () -> api);
        });
    }

    @SuppressWarnings("unchecked")
    private synchronized <T extends Event> void register(Class<T> type, Consumer<T> listener) {
        eventTypes.add(type);
        listeners.add((Consumer<Object>) (Consumer<?>) listener);
    }

    private synchronized void post(Event event) {
        for (int i = 0; i < listeners.size(); i++) {
            if (eventTypes.get(i).isInstance(event)) listeners.get(i).accept(event);
        }
    }

    /** The player speaks these words into the microphone: one microphone packet per encoded frame. */
    public void speak(ServerPlayer player, String words) {
        if (!running) {
            Console.print("voicechat", "Simple Voice Chat is not running (start with -Dalexhorror.host.mods=voicechat)");
            return;
        }
        Console.print("voicechat", player.m_6302_() + " speaks: " + words);
        de.maxhenkel.voicechat.api.ServerPlayer voicePlayer = new de.maxhenkel.voicechat.api.ServerPlayer() {
            public UUID getUuid() { return player.m_20148_(); }

            public Object getPlayer() { return player; }
        };
        VoicechatConnection sender = () -> voicePlayer;
        for (byte b : words.getBytes(StandardCharsets.UTF_8)) {
            MicrophonePacket packet = () -> new byte[] {b};
            post(new MicrophonePacketEvent() {
                public VoicechatServerApi getVoicechat() { return api; }

                public MicrophonePacket getPacket() { return packet; }

                public VoicechatConnection getSenderConnection() { return sender; }
            });
        }
    }
}
