package com.pb.spectrum.platform.server.runtime.api.service;

/**
 * Thrown when the runtime cannot take a service change.
 */
public class ServiceRuntimeException extends Exception {
}
