/*
 * Extends ReadOnlyException, so any handler for that type also catches this one.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

public class ReadOnlyAutoDeployedException extends ReadOnlyException {

    public ReadOnlyAutoDeployedException(String message) {
        super(message);
    }
}
