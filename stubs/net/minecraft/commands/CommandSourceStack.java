// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server console), where, with what rights, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dev.Console;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permission;
    private final String textName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, Vec2 rotation,
                              int permission, String textName, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.rotation = rotation;
        this.permission = permission;
        this.textName = textName;
        this.output = output;
    }

    /** A player's source: its name, level, position, rotation and permission level; replies go to the player. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.m_20194_(), player.m_284548_(), player, player.m_20182_(),
                new Vec2(player.m_146909_(), player.m_146908_()), player.permissionLevel(), player.m_6302_(), player::m_213846_);
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    public ServerLevel getLevel() { return m_81372_(); }

    /** getEntity */
    public Entity m_81373_() { return entity; }

    public Entity getEntity() { return m_81373_(); }

    /** getPlayer: the player running the command, or null */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** getPosition */
    public Vec3 m_81371_() { return position; }

    public Vec3 getPosition() { return m_81371_(); }

    public Vec2 getRotation() { return rotation; }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { output.accept(message.get()); }

    /**
     * Here allowLogging is ignored and the message always reaches the output; the game's skips a
     * silent source and, when allowLogging is true, also informs operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { m_288197_(message, allowLogging); }

    /** sendFailure: the message in red */
    public void m_81352_(Component message) { output.accept(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }

    /**
     * The message always reaches the output here; the game's drops it for a silent source or one
     * that takes no failures.
     */
    public void sendFailure(Component message) { m_81352_(message); }
}
