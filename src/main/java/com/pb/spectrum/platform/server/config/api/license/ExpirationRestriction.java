package com.pb.spectrum.platform.server.config.api.license;

/**
 * Limits a mode in time: it expires limit days after the start date.
 */
public class ExpirationRestriction extends Restriction {
    @Override
    public String getType() {
        return "expiration";
    }
}
