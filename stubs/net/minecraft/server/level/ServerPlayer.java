// Stand-in for Minecraft's ServerPlayer: a player on the server with a connection that records what is sent to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

/**
 * Adding an effect only prints it and sends nothing through the connection, so nothing is added to
 * its sent list. Minecraft sends the client an effect update packet. setRespawnPosition here
 * ignores the angle, the forced flag and the message flag. A null position also keeps the given
 * dimension, where Minecraft falls back to the overworld. openMenu sends no open-screen packet,
 * and closeContainer sends no close packet and never calls the menu's removed hook, unlike
 * Minecraft.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return m_284548_(); }

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    /** getStats */
    public net.minecraft.stats.ServerStatsCounter m_8951_() { return stats; }

    /** tick: counts the time since the last death */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6084_()) stats.increment(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12991_), 1);
    }

    /** addEffect: the client is told of it */
    @Override
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) {
        net.minecraft.server.dev.Console.print("packet", "effect " + effect.m_19544_() + " on " + m_6302_() + " for " + effect.m_19557_() + " ticks");
        return super.m_7292_(effect);
    }

    /** die: counts the death and restarts the time since death */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        super.m_6667_(source);
        if (!m_21224_()) return;
        stats.increment(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12935_), 1);
        stats.setValue(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12991_), 0);
    }

    /** getRespawnPosition: none until a bed or anchor is set */
    public net.minecraft.core.BlockPos m_8961_() { return respawnPosition; }
    /** getRespawnDimension */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_8963_() { return respawnDimension; }
    private net.minecraft.core.BlockPos respawnPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.f_46428_;
    /** setRespawnPosition */
    public void m_9158_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) f_19853_; }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    public GameType gameMode() { return gameMode; }

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** playNotifySound: a sound only this player hears */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        net.minecraft.server.dev.Console.print("sound", sound + " (" + source.name().toLowerCase() + ") for " + m_6302_() + " volume " + volume + " pitch " + pitch);
    }

    private int containerCounter;

    /** openMenu: the menu becomes the open one; posts PlayerContainerEvent.Open */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return java.util.OptionalInt.of(containerCounter);
    }

    /** closeContainer: posts PlayerContainerEvent.Close; back to the inventory menu */
    public void m_6915_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
    }

    public int permissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.message(actionBar ? "actionbar" : "chat", message);
    }

    /** teleportTo(level, x, y, z, yRot, xRot) */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        net.minecraft.world.level.Level from = f_19853_;
        if (level != from) {
            f_19853_.removeEntity(this, RemovalReason.CHANGED_DIMENSION);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        if (level != from) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
    }
}
