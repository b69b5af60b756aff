package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;

/**
 * Hands the server's conversion settings to the runtime.
 */
public interface ConversionRuntimePublisher {

    void setConversionConfiguration(ConversionConfiguration configuration);
}
