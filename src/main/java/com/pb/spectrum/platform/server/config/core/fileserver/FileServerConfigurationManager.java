package com.pb.spectrum.platform.server.config.core.fileserver;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

import java.util.List;

/**
 * Write operations for file server connections, added to the read operations inherited from
 * FileServerConfigurationProvider.
 */
public interface FileServerConfigurationManager extends FileServerConfigurationProvider {

    /**
     * ACL type for file server connections. It must match the type registered with the ACL manager
     * and the one named in the permission expressions, or permission checks will look up a
     * different type.
     */
    public static final String STREAM_CONNECTION_ACL_TYPE = "Resource Connection.File Server Connection";

    /**
     * Add new file server connection.
     * @param connection connection to add.
     * @throws FileServerConfigurationException on configuration violation.
     */
    FileServerConnection addFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException;

    /**
     * Update file server connection.
     * @param connection connection to update.
     * @throws FileServerConfigurationException on configuration violation.
     */
    void updateFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException;

    /**
     * Delete file server connection.
     * @param connection connection to delete.
     * @throws FileServerConfigurationException on configuration violation.
     */
    void deleteFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException;

    /**
     * Get all file server connections configured by user.
     * @return List of file server connections.
     */
    List<FileServerConnection> getAllFileServerConnections() throws FileServerConfigurationException;

    /**
     * Get default file server connection.
     * @return Default file server connection.
     */
    FileServerConnection getDefaultConnection() throws FileServerConfigurationException;

}
