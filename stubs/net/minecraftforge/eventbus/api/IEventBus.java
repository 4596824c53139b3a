// Stand-in for Forge's EventBus API: a bus that listeners register on and events are posted to.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a class (its static @SubscribeEvent methods) or an object (its instance ones). */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    /** Calls every listener of the event's type; returns whether the event was canceled. */
    boolean post(Event event);
}
