package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;

/**
 * What the runtime hands over when it registers a stage.
 */
public class StageRegistration implements Serializable {
    private final StageMetadata metadata;

    public StageRegistration(StageMetadata metadata) {
        this.metadata = metadata;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }
}
