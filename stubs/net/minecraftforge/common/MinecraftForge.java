// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: the game's event bus.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }

    public static final class EventBus {
        private final List<Method> listeners = new ArrayList<>();

        private EventBus() {
        }

        // Takes the class's static @SubscribeEvent methods
        public void register(Class<?> subscriber) {
            for (Method method : subscriber.getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    listeners.add(method);
                }
            }
        }

        public boolean post(Event event) {
            for (Method listener : listeners) {
                // Listeners here run in registration order and keep running after the event is
                // canceled, whereas Forge orders them by priority and skips canceled events for
                // listeners that don't ask to receive them.
                if (listener.getParameterTypes()[0].isInstance(event)) {
                    try {
                        listener.invoke(null, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + listener.getName() + " failed", e.getCause());
                    }
                }
            }
            return event.isCanceled();
        }
    }
}
