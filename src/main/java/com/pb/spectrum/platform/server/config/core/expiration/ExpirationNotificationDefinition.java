/*
 * Holds the expiry notice settings as a Serializable bean. The destinations live in one list that
 * has two views: the list itself and a comma-joined string, so setting either one replaces the
 * list seen by both.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The expiry notice settings: whether it is sent, to whom (the destinations, also kept as one
 * comma-separated string), its templates and the warning period in days.
 */
public class ExpirationNotificationDefinition implements Serializable {
    private boolean enabled;
    private List<String> destinations = new ArrayList<>();
    private String messageTemplate;
    private String subjectTemplate;
    private int daysToExpire;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the held list itself, so adding to it changes these settings.
     */
    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        // Copies the given list, so later changes to the caller's list have no effect here; null
        // becomes an empty list.
        this.destinations = destinations == null ? new ArrayList<>() : new ArrayList<>(destinations);
    }

    public String getDestinationsString() {
        // An empty list gives the empty string, and a list of "a" and "b" gives "a,b".
        return StringUtils.join(destinations, ",");
    }

    public void setDestinationsString(String destinationsString) {
        destinations = new ArrayList<>();
        // Null is read as empty and gives an empty list; split skips empty tokens, so "a,,b" gives
        // a and b, but "a, ,b" keeps the blank token, and trimming turns it into an empty entry.
        for (String destination : StringUtils.split(StringUtils.defaultString(destinationsString), ",")) {
            destinations.add(destination.trim());
        }
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }
}
