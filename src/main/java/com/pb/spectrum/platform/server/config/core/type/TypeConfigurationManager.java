package com.pb.spectrum.platform.server.config.core.type;

import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;

/**
 * The field types a dataflow may use.
 */
public interface TypeConfigurationManager {
    /**
     * @return the configuration of the type, or null when the type is unknown
     */
    Object getTypeConfiguration(String typeName) throws TypeRuntimeException;
}
