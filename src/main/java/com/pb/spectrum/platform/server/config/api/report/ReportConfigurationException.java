/*
 * A checked exception for report configuration failures, built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.config.api.report;

public class ReportConfigurationException extends Exception {
    public ReportConfigurationException(String message) {
        super(message);
    }

    public ReportConfigurationException(Throwable cause) {
        super(cause);
    }
}
