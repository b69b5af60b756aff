/*
 * Deploys Jasper report templates, meaning files whose URL path ends in ".jrxml", by passing the
 * URL to the report configuration manager. On success the file is archived as a success and a
 * summary is logged. Any exception during the import or the success handling archives the file as
 * a failure and is rethrown as a DeploymentException. Undeploy and undeployAll do nothing, so a
 * deployed template is never removed by this deployer.
 */
package com.pb.spectrum.platform.server.config.core.deploy.report;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.deploy.ImportSupport;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A deployer for Jasper ReportTemplate xml (report templates).
 */
public class JasperReportTemplateDeployer extends AbstractDeployer {
    public static final String REPORT_TEMPLATE_EXTENSION = "jrxml";
    public static final String REPORT_TEMPLATE_SUBDIR = "reports";
    /**
     * Logs under the shared Deployer category, so the one-line "Imported" summary appears there
     * while the debug detail goes to this class's own log.
     */
    private static Log deployerLog = LogFactory.getLog(Deployer.class);
    private static final Log log = LogFactory.getLog(JasperReportTemplateDeployer.class);
    private ReportConfigurationManager reportConfigurationManager;
    private String acceptedExtension;
    private ImportSupport importSupport;


    public JasperReportTemplateDeployer(){
        // This is the default extension, and the setter can replace it. accepts adds the leading
        // dot.
        setAcceptedExtension(REPORT_TEMPLATE_EXTENSION);
        importSupport = new ImportSupport(REPORT_TEMPLATE_SUBDIR);
    }

    public void setReportConfigurationManager(ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    public void setAcceptedExtension(String acceptedExtension) {
        this.acceptedExtension = acceptedExtension;
    }

    protected void undeployAll() throws DeploymentException {
    }

    public boolean accepts(URL url) {
        // The match is case-sensitive: "/imports/sales.jrxml" is accepted, but "sales.JRXML" is
        // not.
        return url.getFile().endsWith("." + acceptedExtension);
    }

    /**
     * Imports a report template xml file.
     *
     * @param url an URL referencing the report template on the local file system
     * @throws DeploymentException
     */
    @SystemMethod
    public void deploy(URL url) throws DeploymentException {
        // The URL's path is used as-is to locate the file for archiving, which assumes a local
        // file URL.
        File importFile = new File(url.getFile());
        try {
            if (log.isDebugEnabled()) {
                log.debug("Importing report template from " + url.getFile());
            }
            reportConfigurationManager.deployReportTemplate(url);
            if (log.isDebugEnabled()) {
                log.debug("Imported report template from " + url.getFile());
            }
            importSupport.archiveSuccess(importFile);
            deployerLog.info("Imported:  " + importFile.getName());
        } catch (Exception e) {
            // This also runs if archiveSuccess or the info log throws after a successful import,
            // so such a file ends up in the failure archive.
            importSupport.archiveFailure(importFile);
            throw new DeploymentException(e);
        }
    }

    public void undeploy(URL url) throws DeploymentException{
    }
}
