package com.pb.spectrum.platform.server.config.api.license;

import java.util.Date;

/**
 * Uses of a usage restriction reported by the runtime: count uses, the last at lastUsedDate.
 */
public class UsageRestrictionUpdate extends RestrictionUpdate {
    private long count;

    public UsageRestrictionUpdate(String id, Date lastUsedDate, long count) {
        super(id, lastUsedDate);
        this.count = count;
    }

    public long getCount() {
        return count;
    }

    public void incrementCount(long delta) {
        count += delta;
    }
}
