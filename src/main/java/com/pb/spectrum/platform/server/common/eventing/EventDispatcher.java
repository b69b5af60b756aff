package com.pb.spectrum.platform.server.common.eventing;

/**
 * Hands events to the listeners registered for their class (or a superclass of it).
 */
public interface EventDispatcher {
    void registerListener(EventListener listener, Class<? extends Event> eventClass);

    void unregisterListener(EventListener listener, Class<? extends Event> eventClass);

    void fireEvent(Event event);
}
