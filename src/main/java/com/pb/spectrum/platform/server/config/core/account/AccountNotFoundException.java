/*
 * A message-only subtype of AccountConfigurationException for an account that is not found, which
 * callers can catch separately.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountNotFoundException extends AccountConfigurationException {
    public AccountNotFoundException(String message) {
        super(message);
    }
}
