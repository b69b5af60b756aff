package com.g1.dcg.server.deploy;

/**
 * Base of the file deployers.
 */
public abstract class AbstractDeployer implements Deployer {

    protected abstract void undeployAll() throws DeploymentException;
}
