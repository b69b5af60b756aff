package com.pb.spectrum.platform.server.runtime.api.report;

import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;

/**
 * Hands report templates to the report runtime, which registers them back when it can run them.
 */
public interface ReportRuntimePublisher {
    void registerTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException;

    void unregisterTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException;
}
