/*
 * Parses schedule XML with dom4j and requires a root element named schedule with a cron attribute.
 * It wraps that expression in a CronScheduleCondition, and any parse or cron error becomes a
 * ScheduleException.
 */
package com.pb.spectrum.platform.server.config.core.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Reads a task's schedule XML, of the form {@code <schedule cron="0 0 2 * * *"/>}.
 */
public final class ScheduleUnmarshaller {
    /**
     * Only the static method is used; no instances are made.
     */
    private ScheduleUnmarshaller() {
    }

    public static ScheduleCondition unmarshall(String xml) throws ScheduleException {
        if (xml == null) {
            throw new ScheduleException("No schedule given");
        }
        try {
            Document document = DocumentHelper.parseText(xml);
            String cron = document.getRootElement().attributeValue("cron");
            if (!"schedule".equals(document.getRootElement().getName()) || cron == null) {
                throw new ScheduleException("Not a schedule: " + xml);
            }
            // A malformed expression, such as the five-field "0 2 * * *", makes the Spring
            // generator throw IllegalArgumentException, which the catch wraps.
            return new CronScheduleCondition(cron);
        } catch (DocumentException | IllegalArgumentException e) {
            throw new ScheduleException("Invalid schedule: " + xml, e);
        }
    }
}
