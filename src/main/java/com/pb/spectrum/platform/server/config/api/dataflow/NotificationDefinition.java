/*
 * Stores a notification's subject template, message template and list of destinations. All three
 * start null.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.List;

/**
 * The templates of a flow's notification and the addresses it goes to.
 */
public class NotificationDefinition implements Serializable {
    private String subjectTemplate;
    private String messageTemplate;
    /**
     * This list is not created empty, so getDestinations returns null until setDestinations runs.
     * The setter keeps the caller's list itself, so changes made through either reference are
     * shared.
     */
    private List<String> destinations;

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }
}
