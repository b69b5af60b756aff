package com.pb.spectrum.platform.server.config.core.versioning.impl;

import java.io.Serializable;

/**
 * Identifies a stored version.
 */
public class VersionDescriptor implements Serializable {
}
