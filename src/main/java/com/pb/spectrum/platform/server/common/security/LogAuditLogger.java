/*
 * Formats each audit record as key=value pairs on one line and writes it to the "audit" log, at
 * error level for ERROR records and at info level for every other level.
 */
package com.pb.spectrum.platform.server.common.security;

import com.pb.spectrum.api.audit.log.AuditLogger;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes each audit record as one line to the logger named "audit".
 */
public class LogAuditLogger implements AuditLogger {

    private static final Log log = LogFactory.getLog("audit");

    @Override
    public void log(Level level, String module, String event, String objectType, String objectId, String[] tags, String user, String outcome) {
        // Null fields print as null; tags print through Arrays.toString, for example [a, b].
        String line = "module=" + module + " event=" + event + " objectType=" + objectType + " objectId=" + objectId + " user=" + user
            + " outcome=" + outcome + " tags=" + Arrays.toString(tags);
        if (level == Level.ERROR) {
            log.error(line);
        } else {
            log.info(line);
        }
    }
}
