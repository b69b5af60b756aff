/*
 * A mutable e-mail notification holding subject, message body and recipient addresses; the setters
 * store values as given.
 */
package com.pb.spectrum.platform.server.config.api.notification;

import java.io.Serializable;
import java.util.List;

/**
 * An e-mail notification: subject, message and the addresses it goes to.
 */
public class Notification implements Serializable {
    private String subject;
    private String message;
    /**
     * No default: stays null until setDestinations, and the list passed in is stored by reference.
     */
    private List<String> destinations;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }
}
