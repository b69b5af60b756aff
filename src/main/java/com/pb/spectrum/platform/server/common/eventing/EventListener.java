/*
 * Contract for receiving events: implementations get each Event passed to handleEvent.
 */
package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener {
    void handleEvent(Event event);
}
