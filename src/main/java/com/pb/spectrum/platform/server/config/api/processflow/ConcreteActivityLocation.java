package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.DataSourceLocation;

/**
 * A location with its own data source (none until one is bound).
 */
public class ConcreteActivityLocation extends ActivityInterfaceLocation {
    private DataSourceLocation location;

    @Override
    public DataSourceLocation getLocation() {
        return location;
    }

    public void setLocation(DataSourceLocation location) {
        this.location = location;
    }
}
