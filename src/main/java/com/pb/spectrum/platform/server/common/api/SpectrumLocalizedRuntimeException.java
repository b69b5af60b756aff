package com.pb.spectrum.platform.server.common.api;

import java.util.List;

/**
 * An unchecked error whose message a client can show in its own language: a message key and its
 * parameters.
 */
public class SpectrumLocalizedRuntimeException extends RuntimeException {
    private final String messageKey;
    private final List<KeyValue> params;

    public SpectrumLocalizedRuntimeException(String message, String messageKey, List<KeyValue> params) {
        super(message);
        this.messageKey = messageKey;
        this.params = params;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public List<KeyValue> getParams() {
        return params;
    }
}
