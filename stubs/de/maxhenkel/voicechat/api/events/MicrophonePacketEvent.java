// Stand-in for Simple Voice Chat's MicrophonePacketEvent: a player's microphone packet reached the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends Event {
    VoicechatServerApi getVoicechat();

    MicrophonePacket getPacket();

    /** The sender, or null where the packet does not come from a player. */
    VoicechatConnection getSenderConnection();
}
