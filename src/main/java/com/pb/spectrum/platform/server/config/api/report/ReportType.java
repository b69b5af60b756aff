package com.pb.spectrum.platform.server.config.api.report;

/**
 * Where a report template comes from: imported (its template is stored) or deployed with a product.
 */
public enum ReportType {
    Imported,
    Deployed
}
