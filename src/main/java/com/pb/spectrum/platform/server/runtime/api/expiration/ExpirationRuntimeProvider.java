package com.pb.spectrum.platform.server.runtime.api.expiration;

import com.g1.dcg.component.ExpirationInfo;

import java.util.Collection;

/**
 * Reports when the runtime's data expires: one tree per product, its modules, their resources
 * (dated), checked for a warning period of days.
 */
public interface ExpirationRuntimeProvider {
    Collection<ExpirationInfo> getRuntimeExpirationInfo(int days, boolean removeOkay);

    Collection<ExpirationInfo> getRuntimeExpirationInfo(int days);
}
