// Stand-in for Minecraft's LevelData: the level's stored weather.
package net.minecraft.world.level.storage;

public interface LevelData {
    /** isRaining */
    boolean m_6533_();
}
