package com.g1.dcg.stage.type;

/**
 * What a conversion of a null value does.
 */
public enum NullValueTransformationAction {
    FailForNull, PassNull
}
