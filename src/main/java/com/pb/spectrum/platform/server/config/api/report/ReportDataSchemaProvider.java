/*
 * Supplies the DataSchema, that is, the database that reports read from.
 */
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.config.api.stage.DataSchema;

public interface ReportDataSchemaProvider {
    DataSchema getDataSchema();
}
