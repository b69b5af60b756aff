/*
 * Manages the named root directories the server allows file browsing in: lookup by name, create,
 * update, and delete either one by id or several by name. Every operation can fail with
 * LocalSystemConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.system;

import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.util.List;

/**
 * The root directories where the server allows file browsing.
 */
public interface LocalSystemConfigurationManager {
    RootDirectory getLocalSystemRootDirectory(String name) throws LocalSystemConfigurationException;

    void createLocalSystemRootDirectory(RootDirectory rootDirectory) throws LocalSystemConfigurationException;

    void updateLocalSystemRootDirectory(RootDirectory directory) throws LocalSystemConfigurationException;

    void deleteLocalSystemRootDirectoryById(String id) throws LocalSystemConfigurationException;

    /**
     * Deletes by name, whereas the single delete above takes an id.
     */
    void deleteLocalSystemRootDirectories(List<String> names) throws LocalSystemConfigurationException;
}
