/*
 * Collects message parameters into a new mutable ArrayList, so callers can add more entries to the
 * list later.
 */
package com.pb.spectrum.platform.server.common.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parameters of a localized error message.
 */
public final class LocalizedErrorInfo {
    private LocalizedErrorInfo() {
    }

    public static List<KeyValue> params(KeyValue... params) {
        return new ArrayList<>(Arrays.asList(params));
    }
}
