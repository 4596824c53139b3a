// Stand-in for Simple Voice Chat's ServerPlayer: its view of a Minecraft server player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();

    /** The Minecraft ServerPlayer. */
    Object getPlayer();
}
