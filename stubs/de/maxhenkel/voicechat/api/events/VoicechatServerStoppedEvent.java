// Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStoppedEvent extends Event {
    VoicechatServerApi getVoicechat();
}
