/*
 * The kinds of dataflow. DataflowDefinition defaults to Job.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public enum DataflowType {
    Job,
    Service,
    Subflow
}
