/*
 * A checked exception that wraps the cause of a report runtime failure.
 */
package com.pb.spectrum.platform.server.runtime.api.report;

public class ReportRuntimeException extends Exception {
    public ReportRuntimeException(Throwable cause) {
        super(cause);
    }
}
