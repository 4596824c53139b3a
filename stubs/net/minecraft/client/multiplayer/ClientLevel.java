// Stand-in for Minecraft's ClientLevel: the client's copy of a level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** addEntity(id, entity) */
    public void m_104627_(int id, Entity entity) { entity.m_20234_(id); m_7967_(entity); }

    /** removeEntity(id, reason) */
    public void m_171642_(int id, Entity.RemovalReason reason) { Entity e = m_6815_(id); if (e != null) removeEntity(e, reason); }

    /** setGameTime */
    public void m_104637_(long time) { gameTime = time; }

    /** setDayTime: a negative time is held (no daylight cycle) */
    public void m_104746_(long time) { dayTime = Math.abs(time); }

    /** getEntity(id): the client's own entities, else the integrated server's entity of that id (single player shares ids) */
    @Override
    public Entity m_6815_(int id) {
        // Minecraft's client level never falls back to the server's entities; this stub does.
        Entity own = super.m_6815_(id);
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        Level level = own != null || server == null ? null : server.m_129880_(m_46472_());
        return level == null ? own : level.m_6815_(id);
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }
}
