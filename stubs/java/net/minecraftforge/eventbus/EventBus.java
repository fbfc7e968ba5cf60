/* Stand-in for Forge's event bus (not the real one): calls each registered @SubscribeEvent method that takes the event. */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private record Listener(Object owner, Method method) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object owner) {
        for (Method method : owner.getClass().getMethods()) {
            // Methods with another parameter count are skipped here, whereas Forge's bus throws
            // IllegalArgumentException for them.
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                listeners.add(new Listener(owner, method));
            }
        }
    }

    public boolean isRegistered(Object owner) {
        return listeners.stream().anyMatch(listener -> listener.owner == owner);
    }

    public void post(Event event) {
        for (Listener listener : listeners) {
            if (listener.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method.invoke(listener.owner, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Event handler failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
