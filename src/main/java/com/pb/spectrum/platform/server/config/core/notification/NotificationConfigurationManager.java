package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

/**
 * Sends notifications and keeps the transports they go through.
 */
public interface NotificationConfigurationManager extends NotificationConfigurationProvider {
    /** Sends through the default transport, the one saved with id "1". */
    boolean send(Notification notification) throws NotificationConfigurationException;

    void send(Notification notification, Transport transport) throws NotificationConfigurationException;

    Transport getTransport(String transportId) throws NotificationConfigurationException;

    void saveTransport(Transport transport) throws NotificationConfigurationException;
}
