// Stand-in for Forge's SimpleChannel: a sent message is encoded, decoded and handed to its handler, as in single-player.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dev.Console;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255 || byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Bad or duplicate message index " + index + " for " + messageType + " on " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, codec);
        byIndex.put(index, codec);
    }

    /** Sends the message to each player of the target; that player's client handles it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            // A player whose connection is remote only gets a printed line, and the message is
            // never decoded or handled, unlike Forge, which sends it over that connection.
            player.f_8906_.sent().add(message);
            if (player.f_8906_.remote()) player.f_8906_.print("packet", message.getClass().getSimpleName() + " -> client");
            else deliver(message, null, "client");
        }
    }

    /** Sends the message from the client to the server, where the local player is its sender. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The sender is the server's first listed player, or null with no server or no players,
        // not the player whose connection carried the packet as in Forge.
        ServerPlayer sender = server == null || server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
        deliver(message, sender, "server");
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, ServerPlayer sender, String side) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(codec.index);
        codec.encoder.accept(message, buf);
        Codec<Object> received = (Codec<Object>) byIndex.get(buf.readByte() & 0xFF);
        Object decoded = received.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        try {
            received.handler.accept(decoded, () -> context);
        } catch (RuntimeException e) {
            System.err.println("[network] handler of " + received.type.getSimpleName() + " threw: " + e);
            e.printStackTrace();
        }
        Console.print("packet", received.type.getSimpleName() + " -> " + side);
    }
}
