/*
 * The two kinds of flow entity: Dataflow and ProcessFlow.
 */
package com.pb.spectrum.platform.server.config.api.flow;

public enum EntityType {
    Dataflow,
    ProcessFlow
}
