/*
 * A message-only subtype of AccountConfigurationException for a duplicate account, so callers can
 * catch that case apart from other account failures.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountAlreadyExistsException extends AccountConfigurationException {
    public AccountAlreadyExistsException(String message) {
        super(message);
    }
}
