/*
 * Turns view archive deployments into registrations and adds them to, or removes them from, the
 * view archive configuration manager. Both install and uninstall build the registration the same
 * way, from the deployment's metadata (name, version, URL, stages) plus the local server from the
 * provider. Uninstall therefore hands the manager a newly built registration with matching fields,
 * not the object that was registered. Objects that are not ViewArchiveDeployment instances pass
 * through both methods with only trace logging. Any exception is wrapped in a DeploymentException.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.config.api.viewarchive.LocalViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers Views with the View Archive configuration and maintains the
 * internal state of the configuration.
 */
public class ViewInstaller implements Installer {
    private static final Log log = LogFactory.getLog(ViewInstaller.class);
    private ViewArchiveConfigurationManager viewArchiveConfigManager;
    private LocalServerProvider localServerConfigProvider;

    public void setViewArchiveConfigurationManager(ViewArchiveConfigurationManager viewArchiveManager) {
        viewArchiveConfigManager = viewArchiveManager;
    }

    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        localServerConfigProvider = configProvider;
    }

    public boolean accepts(Object o) {
        // The acceptance test is on ViewArchiveMetadata, while install and uninstall act only on
        // ViewArchiveDeployment.
        return (o instanceof ViewArchiveMetadata);
    }

    @Override
    @SystemMethod
    public void install(Object o) throws DeploymentException {
        try {
            log.trace("Installing: " + o);
            // Objects of any other type are logged and left unregistered without an error.
            if (o instanceof ViewArchiveDeployment) {
                ViewArchiveRegistration registration = createRegistration((ViewArchiveDeployment)o);
                viewArchiveConfigManager.register(registration);
            }
            log.trace("Installed:  " + o);
        } catch (Exception e) {
            throw new DeploymentException("Error installing View", e);
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException {
        try {
            log.trace("Uninstalling: " + o);
            if (o instanceof ViewArchiveDeployment) {
                ViewArchiveRegistration registration = createRegistration((ViewArchiveDeployment) o);
                // The registration is rebuilt here, so it matches the installed one only if the
                // metadata and local server are unchanged since install.
                viewArchiveConfigManager.unregister(registration);
            }
            log.trace("Uninstalled:  " + o);
        } catch (Exception e) {
            throw new DeploymentException("Error installing View", e);
        }
    }

    /**
     * Helper method for assembling a view archive registration from the
     * assembled metadata.
     *
     * @param viewArchiveDeployment the view archive deployment holding the
     * archive's metadata.
     *
     * @return a view registration
     */
    private ViewArchiveRegistration createRegistration(ViewArchiveDeployment viewArchiveDeployment){
        ViewArchiveMetadata metadata = viewArchiveDeployment.getMetadata();
        LocalViewArchiveRegistration localViewArchive = new LocalViewArchiveRegistration();
        localViewArchive.setName(metadata.getName());
        localViewArchive.setVersion(metadata.getVersion());
        localViewArchive.setUrl(metadata.getURL());
        // Stages are copied into a new list so the registration does not share the metadata's
        // collection. A null stage collection throws, which surfaces as a DeploymentException.
        localViewArchive.setStages( new ArrayList<>(metadata.getStages()) );
        // The local server is read when the registration is built, so install and uninstall each
        // ask the provider at the time of their own call.
        localViewArchive.setServer(localServerConfigProvider.getLocalServer());
        return localViewArchive;
    }
}
