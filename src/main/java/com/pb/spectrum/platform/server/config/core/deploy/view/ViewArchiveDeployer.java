/*
 * Installs and removes product archives with views that appear in the deploy folder as folders
 * ending in ".car". deploy first checks that the folder holds CAR-INF/views, then builds a
 * deployment named after the folder, hands it to the view installer and registers the web view
 * under the same name; undeploy does the same two steps in reverse order. Both build the
 * deployment from the URL alone, so undeploy does not need the folder to still exist.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.config.core.webview.impl.WebViewConfigurationManagerImpl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Deploys a product archive with views (a folder {@code <product>.car} holding {@code CAR-INF/views/})
 * dropped in the deploy folder: the view installer registers its view archive, and the web view
 * manager serves its view resources. Removing the folder undoes both.
 */
public class ViewArchiveDeployer extends AbstractDeployer {
    private static final String EXTENSION = ".car";

    private Installer viewInstaller;
    private WebViewConfigurationManagerImpl webViewConfigurationManager;

    public void setViewInstaller(Installer viewInstaller) {
        this.viewInstaller = viewInstaller;
    }

    public void setWebViewConfigurationManager(WebViewConfigurationManagerImpl webViewConfigurationManager) {
        this.webViewConfigurationManager = webViewConfigurationManager;
    }

    public boolean accepts(URL url) {
        return url.getFile().endsWith(EXTENSION);
    }

    public void deploy(URL url) throws DeploymentException {
        // The check comes before anything is installed, so a rejected folder leaves neither the
        // installer nor the web view manager changed.
        if (!new File(url.getFile(), "CAR-INF/views").isDirectory()) {
            throw new DeploymentException("Not a product archive with views: " + url);
        }
        ViewArchiveDeployment deployment = deployment(url);
        viewInstaller.install(deployment);
        webViewConfigurationManager.registerCarView(deployment.getName(), url);
    }

    public void undeploy(URL url) throws DeploymentException {
        ViewArchiveDeployment deployment = deployment(url);
        // Unregistering comes before uninstalling, the reverse of deploy, so the web view is gone
        // before its archive is removed.
        webViewConfigurationManager.unregisterCarView(deployment.getName());
        viewInstaller.uninstall(deployment);
    }

    protected void undeployAll() throws DeploymentException {
    }

    /**
     * "/deploy/geo.car" gives the name "geo"; the version is null and the stage list empty, since
     * nothing is read from the archive here.
     */
    private static ViewArchiveDeployment deployment(URL url) {
        String name = new File(url.getFile()).getName();
        return new ViewArchiveDeployment(name.substring(0, name.length() - EXTENSION.length()), null, url,
            new ArrayList<String>());
    }
}
