/*
 * A message-only subtype of AccountConfigurationException for a password that fails the policy,
 * which callers can catch apart from other account errors.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountPasswordPolicyViolationException extends AccountConfigurationException {
    public AccountPasswordPolicyViolationException(String message) {
        super(message);
    }
}
