package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * The runtime's type converters.
 */
public interface ConversionRuntimeProvider {

    boolean canConvert(Class<?> fromType, Class<?> toType) throws TypeConverterException;

    /**
     * A converter that reads the patterns, default values and null actions of the options
     * ("type_converter.&lt;type&gt;.pattern", "type_converter.&lt;type&gt;.default.value",
     * "null.value.action.&lt;string|boolean|numeric|dates&gt;").
     */
    TypeConverter create(Class<?> fromType, Class<?> toType, FailedTransformationAction action, Locale locale,
            String fieldName, Map<String, Serializable> options) throws TypeConverterException;
}
