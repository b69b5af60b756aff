package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.core.flow.PersistentFlow;

/**
 * A stored dataflow: its current saved version, its exposed version and who has it checked out.
 */
@NodeEntity(name = "platform_Dataflow")
public class PersistentDataflow extends PersistentFlow {
}
