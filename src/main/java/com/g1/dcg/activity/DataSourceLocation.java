package com.g1.dcg.activity;

/**
 * Where an activity reads or writes its data.
 */
public interface DataSourceLocation {
}
