package com.pb.spectrum.platform.server.config.core.processflow.persistence.impl;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.core.flow.PersistentFlow;

/**
 * A stored process flow: its current saved version, its exposed version and who has it checked
 * out.
 */
@NodeEntity(name = "platform_ProcessFlow")
public class PersistentProcessFlow extends PersistentFlow {
}
