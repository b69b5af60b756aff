package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.Notification;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Builds notifications from subject and message templates: each ${name} is replaced by the value
 * of name in the parameters; unknown names stay as they are.
 */
public class NotificationFactory {
    public Notification createNotification(String subjectTemplate, String messageTemplate,
                                           List<String> destinations, Map parameters) {
        Notification notification = new Notification();
        notification.setSubject(StrSubstitutor.replace(subjectTemplate, parameters));
        notification.setMessage(StrSubstitutor.replace(messageTemplate, parameters));
        notification.setDestinations(destinations);
        return notification;
    }
}
