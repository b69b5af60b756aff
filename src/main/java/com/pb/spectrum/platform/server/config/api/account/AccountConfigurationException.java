package com.pb.spectrum.platform.server.config.api.account;

/**
 * Thrown when an account cannot be configured.
 */
public class AccountConfigurationException extends Exception {
    public AccountConfigurationException(String message) {
        super(message);
    }

    public AccountConfigurationException(Throwable cause) {
        super(cause);
    }
}
