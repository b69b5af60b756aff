package com.g1.dcg.stage.type;

/**
 * What a conversion that fails does: fail the dataflow, fail the data map, or use the type's
 * default value.
 */
public enum FailedTransformationAction {
    FailDataflow, FailDataMap, UseDefaultValue
}
