package com.pb.spectrum.platform.server.runtime.api.report;

public interface ReportRuntimeProvider {
    /** The name of the database that the report runtime keeps the report data in. */
    String getDatabase();
}
