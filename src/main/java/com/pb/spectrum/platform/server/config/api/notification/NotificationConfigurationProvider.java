package com.pb.spectrum.platform.server.config.api.notification;

import java.util.List;
import java.util.Map;

/**
 * Builds notifications from templates.
 */
public interface NotificationConfigurationProvider {
    /** The notification the templates give, with each ${name} replaced by parameters' value. */
    Notification previewNotification(String subject, String message, List<String> destinations, Map parameters)
        throws NotificationConfigurationException;
}
