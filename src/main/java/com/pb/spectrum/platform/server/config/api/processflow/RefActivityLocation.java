/*
 * Points one activity location at the data source of another.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.DataSourceLocation;

/**
 * A location that uses the data source of another location.
 */
public class RefActivityLocation extends ActivityInterfaceLocation {
    private ActivityInterfaceLocation ref;

    public ActivityInterfaceLocation getRef() {
        return ref;
    }

    public void setRef(ActivityInterfaceLocation ref) {
        this.ref = ref;
    }

    /**
     * Delegates to the referenced location on every call, so it follows later changes to ref. With
     * no ref set it returns null.
     */
    @Override
    public DataSourceLocation getLocation() {
        return ref == null ? null : ref.getLocation();
    }
}
