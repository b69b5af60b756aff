package com.pb.spectrum.platform.server.config.core.type.impl;

import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The concrete field types of the runtime; a known type's configuration is its name.
 */
public class TypeConfigurationManagerImpl implements TypeConfigurationManager {
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("string", "integer", "long", "float",
            "double", "bigdecimal", "boolean", "date", "time", "datetime"));

    @Override
    public Object getTypeConfiguration(String typeName) {
        return TYPES.contains(typeName) ? typeName : null;
    }
}
