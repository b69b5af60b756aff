package com.pb.spectrum.platform.server.common.eventing;

/**
 * Base of the events handed out by the EventDispatcher; delivered on the firing thread.
 */
public abstract class Event {
}
