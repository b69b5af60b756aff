package com.g1.dcg.activity;

/**
 * A named input or output of an activity and the data source bound to it.
 */
public interface ActivityLocation {
    String getName();

    DataSourceLocation getLocation();
}
