// Stand-in for the server runtime's report engine: a published report template is compiled with
// JasperReports and, when it compiles, registered back with the report manager (the stored ones
// too, at start); nothing is run. Its report data database is only a name.
package com.pb.spectrum.platform.server.stubs.report;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.core.report.impl.ReportConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.io.ByteArrayInputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JasperReportRuntime implements ReportRuntimePublisher, ReportRuntimeProvider {
    private static final Log log = LogFactory.getLog(JasperReportRuntime.class);
    private static final AgentRuntimeIdentifier AGENT = new AgentRuntimeIdentifier("local");
    private static final String DATABASE = "reportdata";

    private ReportConfigurationManagerImpl reportConfigurationManager;

    public void setReportConfigurationManager(ReportConfigurationManagerImpl reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    /** Registers the stored templates back, as the runtime does when it starts. */
    public void start() throws ReportConfigurationException {
        for (ReportTemplateDefinition definition : reportConfigurationManager.listReportTemplates()) {
            try {
                registerTemplate(definition);
            } catch (ReportRuntimeException e) {
                log.warn("Unable to register report template " + definition.getId(), e);
            }
        }
    }

    @Override
    public void registerTemplate(ReportTemplateDefinition definition) throws ReportRuntimeException {
        if (definition.getTemplate() != null) {
            try {
                JasperCompileManager.compileReport(new ByteArrayInputStream(definition.getTemplate()));
            } catch (JRException e) {
                throw new ReportRuntimeException(e);
            }
        }
        reportConfigurationManager.register(
            new ReportTemplateConfiguration(definition.getId(), definition.getType(), definition.getTemplate()));
    }

    @Override
    public void unregisterTemplate(ReportTemplateDefinition definition) {
        reportConfigurationManager.unregister(definition.getId(), AGENT);
    }

    @Override
    public String getDatabase() {
        return DATABASE;
    }
}
