/*
 * One permitted value of an option, with its display label and an optional label id.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

public class LegalValue implements Serializable {
    private final String value;
    private final String label;
    private final String labelId;

    public LegalValue(String value, String label) {
        // The label id stays null when only value and label are given.
        this(value, label, null);
    }

    public LegalValue(String value, String label, String labelId) {
        this.value = value;
        this.label = label;
        this.labelId = labelId;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelId() {
        return labelId;
    }
}
