/*
 * A checked exception that carries neither message nor cause.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception {
}
