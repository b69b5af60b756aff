/*
 * A FileServerConfigurationException subtype that takes only a message, so a catch on this type
 * picks out the name clash from its parent.
 */
package com.pb.spectrum.platform.server.config.core.fileserver.impl;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;

public class DuplicateNameException extends FileServerConfigurationException {

    public DuplicateNameException(String message) {
        super(message);
    }
}
