package com.pb.spectrum.platform.server.config.core.report;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportDataSchemaProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;

import java.net.URL;

/**
 * Interface for defining the report configuration manager. This is where the system configuration is stored
 * in the distributed domain.
 * These are things that have direct impact on how the system behaves, such as a deploying new report.
 *
 * @see com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider
 */
public interface ReportConfigurationManager extends ReportConfigurationProvider,ReportTemplateConfigurationProvider, ReportDataSchemaProvider {
	/**
	 * ACL type name used by the permission checks on the implementation's setters. It is
	 * registered in start(), so renaming it changes which permission entries apply.
	 */
	public static final String REPORT_CONFIG_ACL_TYPE = "Platform.System Report Configuration";

	/**
	 * Set the system report configuration
	 *
	 * @param configuration
	 *            system report configuration
	 */
	void setSystemReportConfiguration(ReportConfiguration configuration);

    /**
     * Reads a report template definition from the given URL and adds it
     * @param url
     * 			location of the report template definition
     * @throws ReportConfigurationException
     */
    void deployReportTemplate(URL url) throws ReportConfigurationException;

	/**
	 * Adds a template definition. The implementation rejects a null definition, a null or empty
	 * id, and an id that already exists.
	 */
	void addReportTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportConfigurationException;

    /**
     * In the implementation, an id with no stored template is ignored.
     */
    void removeReportTemplate(String id) throws ReportConfigurationException;
    
}
