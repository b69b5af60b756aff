package com.pb.spectrum.platform.server.config.core.deploy.webview;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;

import java.net.URL;

/**
 * Hands the web archives ({@code *.war}) of the deploy folder to the web view installer, and their
 * removal too.
 */
public class WarWebViewDeployer extends AbstractDeployer {
    private static final String EXTENSION = ".war";

    private Installer webViewInstaller;

    public void setWebViewInstaller(Installer webViewInstaller) {
        this.webViewInstaller = webViewInstaller;
    }

    public boolean accepts(URL url) {
        return url.getFile().endsWith(EXTENSION);
    }

    public void deploy(URL url) throws DeploymentException {
        webViewInstaller.install(url);
    }

    public void undeploy(URL url) throws DeploymentException {
        webViewInstaller.uninstall(url);
    }

    protected void undeployAll() throws DeploymentException {
    }
}
