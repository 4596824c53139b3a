// Stand-in for Simple Voice Chat's VoicechatApi.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();

    /** Wraps a Minecraft ServerLevel. */
    ServerLevel fromServerLevel(Object level);

    Position createPosition(double x, double y, double z);
}
