package com.pb.spectrum.platform.server.runtime.api.type;

/**
 * Thrown when the runtime cannot look up a type.
 */
public class TypeRuntimeException extends Exception {
}
