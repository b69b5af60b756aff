/*
 * A registry of report templates, which can be looked up by name or listed in full.
 */
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

import java.util.Collection;

/**
 * The report templates registered by the report runtime.
 */
public interface ReportTemplateConfigurationProvider {
    ReportTemplateConfiguration getReportTemplate(String name);

    Collection<ReportTemplateConfiguration> getReportTemplates();

    void register(ReportTemplateConfiguration reportTemplateConfiguration);

    /**
     * Unregistering takes the agent runtime as well as the template name, while register takes
     * only the configuration.
     */
    void unregister(String templateName, AgentRuntimeIdentifier agentRuntimeIdentifier);
}
