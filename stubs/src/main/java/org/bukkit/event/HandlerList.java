// Stand-in for Bukkit's HandlerList: every registered handler method, called by event type.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    /**
     * One shared list for all event types, with no priorities; Bukkit keeps one list per event
     * class.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    /** Adds every @EventHandler method of the listener. */
    public static void register(Listener listener, Plugin plugin) {
        // Only declared methods are scanned; Bukkit also registers inherited public handlers.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HANDLERS.add(new Handler(listener, method, plugin));
            }
        }
    }

    /** Calls each handler whose event type fits the event. */
    public static void call(Event event) {
        for (Handler handler : HANDLERS) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), exception);
                }
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin == plugin);
    }

    private record Handler(Listener listener, Method method, Plugin plugin) {
    }
}
