// Stand-in for Simple Voice Chat's VoicechatServerApi: the API of the running voice chat server.
package de.maxhenkel.voicechat.api;

public interface VoicechatServerApi extends VoicechatApi {
    /** A channel heard from a position in the level, or null. */
    de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel createLocationalAudioChannel(java.util.UUID channelId, ServerLevel level, Position initialPosition);
}
