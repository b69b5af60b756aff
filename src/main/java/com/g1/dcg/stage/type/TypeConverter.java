package com.g1.dcg.stage.type;

import java.io.Serializable;

/**
 * Converts values of one type into another.
 */
public interface TypeConverter {

    Serializable convert(Serializable value) throws TypeConverterException;
}
