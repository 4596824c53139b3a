package com.example.alexhorror.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

/**
 * The Simple Voice Chat plugin: captures each player's microphone frames into VoiceClipStore and
 * runs the transcription service while the voice chat server runs. Simple Voice Chat finds it by
 * its annotation; without that mod it is never loaded.
 */
@ForgeVoicechatPlugin
public final class VoiceChatPluginBridge implements VoicechatPlugin {
    /**
     * Written only by the server start and stop events and read through getServerApi from other
     * threads, so it is volatile. It is null while no voice chat server runs.
     */
    private static volatile VoicechatServerApi serverApi;

    public VoiceChatPluginBridge() {
    }

    /** The running voice chat server's API, or null. */
    public static VoicechatServerApi getServerApi() {
        return serverApi;
    }

    @Override
    public String getPluginId() {
        return "alexhorror";
    }

    @Override
    public void initialize(VoicechatApi api) {
        VoiceDebug.log("voice chat plugin initialized");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        // Set before the session starts and cleared only after it stops, so getServerApi is
        // non-null for the whole session.
        serverApi = event.getVoicechat();
        VoiceAssemblyAiTranscriptionService.startSession();
    }

    private void onServerStopped(VoicechatServerStoppedEvent event) {
        VoiceAssemblyAiTranscriptionService.stopSession();
        serverApi = null;
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        byte[] data = event.getPacket().getOpusEncodedData();
        // A packet without a sender connection or without audio adds nothing. An empty frame would
        // still extend the utterance and delay its silence gap.
        if (sender == null || data == null || data.length == 0) {
            return;
        }
        // Stamped with the wall clock, the same clock pollTranscriptionCandidate uses for its gap
        // and age checks.
        VoiceClipStore.addFrame(sender.getPlayer().getUuid(), data, System.currentTimeMillis());
    }
}
