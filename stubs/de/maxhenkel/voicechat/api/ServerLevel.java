// Stand-in for Simple Voice Chat's ServerLevel: its view of a Minecraft server level.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
    /** The Minecraft ServerLevel. */
    Object getServerLevel();
}
