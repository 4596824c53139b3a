// Stand-in for Simple Voice Chat's OpusDecoder: turns one encoded frame into 16-bit PCM samples.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
