/*
 * Checked exception type that declares no members of its own.
 */
package com.pb.spectrum.platform.server.config.core.versioning;

public class VersionConfigurationException extends Exception {
}
