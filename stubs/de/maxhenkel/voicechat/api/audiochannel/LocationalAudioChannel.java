// Stand-in for Simple Voice Chat's LocationalAudioChannel: audio heard from one position.
package de.maxhenkel.voicechat.api.audiochannel;

public interface LocationalAudioChannel extends AudioChannel {
}
