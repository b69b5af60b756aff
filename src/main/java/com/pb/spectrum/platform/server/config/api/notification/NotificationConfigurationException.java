package com.pb.spectrum.platform.server.config.api.notification;

/**
 * Thrown when a notification cannot be built or sent, or its transport is not found or invalid.
 */
public class NotificationConfigurationException extends Exception {
    public NotificationConfigurationException(String message) {
        super(message);
    }
}
