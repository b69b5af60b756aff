package com.pb.spectrum.platform.server.config.api.license;

/**
 * Limits how often a mode is used; usages counts the uses so far.
 */
public class UsageRestriction extends Restriction {
    private long usages;

    @Override
    public String getType() {
        return "usage";
    }

    public long getUsages() {
        return usages;
    }

    public void setUsages(long usages) {
        this.usages = usages;
    }
}
