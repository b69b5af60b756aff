/*
 * Checked exception for a failed deploy, undeploy, install or uninstall, carrying a message, a
 * cause or both.
 */
package com.g1.dcg.server.deploy;

public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
