/*
 * Signals a dataflow name already in use; the message is built from the name passed in.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;

public class DataflowExistsException extends DataflowConfigurationException {
    public DataflowExistsException(String dataflowName) {
        super("Dataflow already exists: " + dataflowName);
    }
}
