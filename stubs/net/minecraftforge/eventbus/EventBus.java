// Stand-in for Forge's EventBus: a working bus of @SubscribeEvent methods and consumers, ordered by EventPriority.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** A listener; type null means a plain Consumer whose event types are found by trying it (kept in tried). */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> call, String name,
                            Map<Class<?>, Boolean> tried) {
        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> call, String name) {
            this(priority, receiveCanceled, type, call, name, new ConcurrentHashMap<>());
        }
    }

    private final String busName;
    private volatile List<Listener> listeners = List.of();

    public EventBus(String busName) {
        this.busName = busName;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
            }
            Object receiver = isClass ? null : target;
            String name = owner.getName() + "." + method.getName();
            add(new Listener(sub.priority(), sub.receiveCanceled(), params[0], event -> invoke(method, receiver, event), name));
        }
    }

    private static void invoke(Method method, Object receiver, Object event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge reads the event type from the consumer's generics; here the type stays null, and
        // post learns it per event class by calling the consumer and catching ClassCastException.
        add(new Listener(EventPriority.NORMAL, false, null, (Consumer<Object>) (Consumer<?>) listener, listener.getClass().getName()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(new Listener(priority, receiveCanceled, eventType, (Consumer<Object>) (Consumer<?>) listener, listener.getClass().getName()));
    }

    private synchronized void add(Listener listener) {
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.add(listener);
        sorted.sort(Comparator.comparing(Listener::priority)); // stable: registration order within a priority
        listeners = List.copyOf(sorted);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type != null ? !listener.type.isInstance(event) : !listener.tried.getOrDefault(event.getClass(), true)) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            try {
                listener.call.accept(event);
                if (listener.type == null) {
                    listener.tried.put(event.getClass(), true);
                }
            } catch (ClassCastException e) {
                // A plain Consumer of another event type fails its cast right at this call.
                StackTraceElement[] trace = e.getStackTrace();
                // Counts as a wrong event type only on the first try for that class and only when
                // the top stack frame is this bus; otherwise it is reported as a listener error.
                if (listener.type == null && !listener.tried.containsKey(event.getClass())
                        && (trace.length == 0 || trace[0].getClassName().equals(EventBus.class.getName()))) {
                    listener.tried.put(event.getClass(), false);
                } else {
                    report(listener, event, e);
                }
            } catch (RuntimeException | Error e) {
                // Unlike Forge, which passes the exception to its handler and rethrows it, this
                // bus prints it and goes on to the next listener.
                report(listener, event, e);
            }
        }
        return event.isCanceled();
    }

    private void report(Listener listener, Event event, Throwable e) {
        System.err.println("[" + busName + " bus] listener " + listener.name + " threw on " + event.getClass().getName() + ": " + e);
        e.printStackTrace();
    }
}
