package com.g1.dcg.server.deploy;

/**
 * Installs and uninstalls the objects a deployment yields.
 */
public interface Installer {

    void install(Object o) throws DeploymentException;

    void uninstall(Object o) throws DeploymentException;
}
