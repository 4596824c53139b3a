/*
 * Keeps, per scene id, what the server has sent about a thrown structure, driven only by
 * ThrownStructurePacket through handle. START decodes the block state ids and stores a new Scene
 * with origin, offsets and lift settings. THROW fills in the target entity and throw duration on
 * an existing scene, and any other action removes the scene. The static map is shared by these
 * calls and emptied on logout.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.network.ThrownStructurePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's model of a thrown structure: its blocks, lifted above the
 * origin, the target they are thrown at, and their end.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThrownStructureClient {
    /**
     * Keyed by scene id; a second START with the same id replaces the earlier scene.
     */
    private static final Map<Integer, Scene> scenes = new HashMap<>();

    private ThrownStructureClient() {
    }

    public static void handle(ThrownStructurePacket packet) {
        switch (packet.action()) {
            case ThrownStructurePacket.START -> {
                // One state per id, in packet order, so states[i] matches stateIds()[i].
                BlockState[] states = new BlockState[packet.stateIds().length];
                for (int i = 0; i < states.length; i++) {
                    // Each id is turned into a state once, here, so the stored Scene holds states
                    // rather than raw ids.
                    states[i] = Block.m_49803_(packet.stateIds()[i]);
                }
                scenes.put(packet.sceneId(), new Scene(packet.origin(), states, packet.offsets(),
                        packet.liftTicks(), packet.liftHeight()));
                AlexHorrorMod.LOGGER.info("[StructureThrow] client lifts scene {}: {} blocks at {}",
                        packet.sceneId(), states.length, packet.origin());
            }
            case ThrownStructurePacket.THROW -> {
                // A THROW for an id with no scene (never started, or already ended) is dropped
                // without a log line.
                Scene scene = scenes.get(packet.sceneId());
                if (scene != null) {
                    scene.targetEntityId = packet.targetEntityId();
                    scene.throwTicks = packet.throwTicks();
                    AlexHorrorMod.LOGGER.info("[StructureThrow] client throws scene {} at entity {} over {} ticks",
                            packet.sceneId(), packet.targetEntityId(), packet.throwTicks());
                }
            }
            // Any action other than START and THROW ends the scene; an unknown id changes nothing
            // and logs nothing.
            default -> {
                if (scenes.remove(packet.sceneId()) != null) {
                    AlexHorrorMod.LOGGER.info("[StructureThrow] client ends scene {}", packet.sceneId());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forgets every scene, so none is carried into the next connection.
        scenes.clear();
    }

    /**
     * Fields set at START are final; targetEntityId and throwTicks stay 0 until a THROW for the
     * same id arrives.
     */
    private static final class Scene {
        final BlockPos origin;
        final BlockState[] states;
        /**
         * Kept exactly as received from the packet.
         */
        final short[] offsets;
        final int liftTicks;
        final float liftHeight;
        int targetEntityId;
        int throwTicks;

        Scene(BlockPos origin, BlockState[] states, short[] offsets, int liftTicks, float liftHeight) {
            this.origin = origin;
            this.states = states;
            this.offsets = offsets;
            this.liftTicks = liftTicks;
            this.liftHeight = liftHeight;
        }
    }
}
