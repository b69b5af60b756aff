package com.g1.dcg.server.deploy;

import java.net.URL;

/**
 * Deploys the files of a scanned directory: a scan directory hands each new or changed file to the
 * deployer that accepts it, and each removed file to its undeploy.
 */
public interface Deployer {

    boolean accepts(URL url);

    void deploy(URL url) throws DeploymentException;

    void undeploy(URL url) throws DeploymentException;
}
