/*
 * Holds one named parameter of a localized error message as a serializable pair fixed at
 * construction. LocalizedErrorInfo.params gathers several into a list.
 */
package com.pb.spectrum.platform.server.common.api;

import java.io.Serializable;

/**
 * A named parameter of a localized error message.
 */
public class KeyValue implements Serializable {
    private final String key;
    private final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
