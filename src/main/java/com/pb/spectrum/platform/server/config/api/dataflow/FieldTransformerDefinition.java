package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * A transformation applied to the fields passing through a channel.
 */
public class FieldTransformerDefinition implements Serializable {
}
