package com.example.alexhorror;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static state that belongs to one running server: each collection or map handed to
 * {@link #clearedOnServerStop} is emptied when the server stops, so nothing carries over
 * into the next world opened in the same game session.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerScopedState {
    /**
     * Iteration works on a snapshot, so registering while clearers run cannot throw.
     */
    private static final List<Runnable> CLEARERS = new CopyOnWriteArrayList<>();

    private ServerScopedState() {
    }

    /**
     * Returns the same instance so it can be used in a static field initialiser. Registrations are
     * never removed.
     */
    public static <C extends Collection<?>> C clearedOnServerStop(C collection) {
        CLEARERS.add(collection::clear);
        return collection;
    }

    public static <M extends Map<?, ?>> M clearedOnServerStop(M map) {
        CLEARERS.add(map::clear);
        return map;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only the contents are cleared; the registered collections themselves stay in use.
        for (Runnable clearer : CLEARERS) {
            clearer.run();
        }
    }
}
