package com.pb.spectrum.api.audit.log;

/**
 * Writes audit records.
 */
public interface AuditLogger {

    enum Level {
        INFO, ERROR
    }

    /**
     * Writes one record of an audited call.
     *
     * @param outcome
     *            "Success", or a description of the failure
     */
    void log(Level level, String module, String event, String objectType, String objectId, String[] tags, String user, String outcome);
}
