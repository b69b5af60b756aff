/*
 * Keeps listeners in a map from event class to a copy-on-write list, and delivers each fired event
 * to every listener whose registered class the event is an instance of. AsynchEvents are queued to
 * one daemon thread and handled in firing order. Other events run on the caller's thread. Calling
 * stop lets queued events finish, then ends the thread.
 */
package com.pb.spectrum.platform.server.common.eventing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-process dispatcher: AsynchEvents go to one background thread, in firing order; other events
 * are handled before fireEvent returns. A failing listener is logged and the others still run.
 */
public class EventDispatcherImpl implements EventDispatcher {
    private static final Log log = LogFactory.getLog(EventDispatcherImpl.class);

    /**
     * The concurrent map and copy-on-write lists let registration and delivery run on different
     * threads without locks, and each delivery iterates a snapshot of each list.
     */
    private final Map<Class<? extends Event>, List<EventListener>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "event-dispatcher");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerListener(EventListener listener, Class<? extends Event> eventClass) {
        // Registering the same listener twice for one class adds it twice, so it gets each event
        // twice. A single unregister removes only one copy.
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener, Class<? extends Event> eventClass) {
        List<EventListener> list = listeners.get(eventClass);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public void fireEvent(Event event) {
        if (event instanceof AsynchEvent) {
            // After stop, the executor rejects new work, so this throws
            // RejectedExecutionException.
            executor.execute(() -> deliver(event));
        } else {
            deliver(event);
        }
    }

    public void stop() {
        executor.shutdown();
    }

    private void deliver(Event event) {
        for (Map.Entry<Class<? extends Event>, List<EventListener>> entry : listeners.entrySet()) {
            // The isInstance check matches subclasses, so a listener registered for both Event and
            // a subclass of it receives such an event twice.
            if (entry.getKey().isInstance(event)) {
                for (EventListener listener : entry.getValue()) {
                    try {
                        listener.handleEvent(event);
                    } catch (RuntimeException e) {
                        log.error("Listener failed on " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }
}
