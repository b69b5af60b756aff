/*
 * Serves as the two-part key of a separator: a mutable type code and text value. Equality and hash
 * use both parts, so a null value equals only another null value of the same type.
 */
package com.pb.spectrum.platform.server.config.core.dataserver;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite id of a {@link Separator}: its type code and its text.
 */
public class SeparatorKey implements Serializable {
    private int type;
    private String value;

    public int getType() {
        return type;
    }

    /**
     * Changing type or value changes the hash, so a key must not be changed while it sits in a
     * hash-based set or map.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SeparatorKey)) {
            return false;
        }
        SeparatorKey other = (SeparatorKey) o;
        return type == other.type && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
