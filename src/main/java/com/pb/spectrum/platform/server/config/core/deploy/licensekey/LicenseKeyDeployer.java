/*
 * Imports license key files whose names end in ".key". deploy passes the file's URL to the
 * LicenseConfigurationManager, then hands the file to an ImportSupport created for the
 * license-keys subdirectory, reporting it as a success or a failure. undeploy and undeployAll do
 * nothing here.
 */
package com.pb.spectrum.platform.server.config.core.deploy.licensekey;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.deploy.ImportSupport;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseKeyDeployer extends AbstractDeployer
{
    /**
     * Default extension; accepts checks only the ending of the file name, not whether the path
     * exists or is a regular file.
     */
    public static final String LICENSE_KEY_EXTENSION = "key";

    public static final String LICENSE_KEY_SUBDIR = "license-keys";

    private static Log deployerLog = LogFactory.getLog(Deployer.class);
    private static final Log log = LogFactory.getLog(LicenseKeyDeployer.class);

    private LicenseConfigurationManager licenseConfigManager;

    private String acceptedExtension;

    private ImportSupport importSupport;

    public LicenseKeyDeployer() 
    {
        setAcceptedExtension(LICENSE_KEY_EXTENSION);

        // One ImportSupport instance serves every deploy call of this deployer.
        importSupport = new ImportSupport(LICENSE_KEY_SUBDIR);
    }

    /**
     * Must be set before deploy; without it the call fails inside the try, and the file is
     * reported to archiveFailure.
     */
    public void setLicenseConfigurationManager(LicenseConfigurationManager configManager) 
    {
        this.licenseConfigManager = configManager;
    }
    
    public void setAcceptedExtension(String ext) 
    {
        this.acceptedExtension = ext;
    }

    @Override
    public boolean accepts(URL url)
    {
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @Override
    @SystemMethod
    public void deploy(URL url) throws DeploymentException
    {
        File importFile = new File(url.getFile());

        try
        {
            if (log.isDebugEnabled()) log.debug("Importing license key from " + url.getFile());
            licenseConfigManager.deployLicenseKey(url);
            if (log.isDebugEnabled()) log.debug("Imported license key from " + url.getFile());
            // The file reaches archiveSuccess only after the manager has accepted the key. If
            // archiving or the log line throws, the catch below also calls archiveFailure for the
            // same file before rethrowing.
            importSupport.archiveSuccess(importFile);
            deployerLog.info("Imported:  " + importFile.getName());
        }
        catch (Exception e)
        {
            importSupport.archiveFailure(importFile);
            throw new DeploymentException(e);
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException
    {
    }

    @Override
    protected void undeployAll() throws DeploymentException
    {
    }
}
