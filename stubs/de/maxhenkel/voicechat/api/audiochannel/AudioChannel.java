// Stand-in for Simple Voice Chat's AudioChannel: a channel the server plays opus audio through.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    /** Sends one opus-encoded 20 ms frame to the players who can hear the channel. */
    void send(byte[] opusData);
}
