/*
 * Keeps an in-memory registry of FileServer plugins, keyed by the name on their StreamServer
 * annotation, and registers each plugin as a resource connection type. User-defined file-server
 * connections are stored as resource connection definitions through
 * ResourceConnectionConfigurationManager. The two convert methods translate between
 * FileServerConnection and a definition that carries a single "url" option. Resolving a URL first
 * maps esfile URLs through the metadata provider, then picks a registered server that accepts the
 * result. The default connection is built lazily and is never stored. start should run before
 * permission checks on the connection ACL type.
 */
package com.pb.spectrum.platform.server.config.core.fileserver.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.fileserver.FileServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource( objectName = "com.pb.spectrum.platform.config:manager=FileServerConfigurationManager", description = "File Server Configuration Manager" )
public class FileServerConfigurationManagerImpl implements FileServerConfigurationManager {

	/**
	 * Scheme for URLs whose host names a file server; getFileServer looks that name up in the
	 * metadata provider. The default connection URL also uses this scheme.
	 */
	private static String ESFILE_PROTOCOL = "esfile";
	private static final String LOCALHOST = "localhost";
	/**
	 * Used as the default connection's name, as its ACL entry in start, and in
	 * getDefaultConnection's permission check.
	 */
	private static final String LOCAL_CONNECTION_NAME = "Spectrum Technology Platform";
	private static final String OBJECT_TYPE = "FileServer";

	private static final Logger log = LoggerFactory.getLogger( FileServerConfigurationManagerImpl.class );
	private FileServerMetadataProvider fileServerMetadataProvider;
	/**
	 * Keyed by StreamServer name, so registering a second server with the same name replaces the
	 * first. HashMap iteration order is undefined, which decides which server getFileServer tries
	 * first when several accept a URL.
	 */
	private Map<String,FileServer> fileServers = new HashMap<String,FileServer>();
	/**
	 * Built on the first getDefaultConnection call and returned unchanged afterwards.
	 */
	private FileServerConnection localConnection; // cached
	private AclConfigurationManager aclConfigurationManager;
	private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;
	private FileServerResourceConnectionFactoryProvider	 fileServerResourceConnectionFactoryProvider;

	public void setAclConfigurationManager( AclConfigurationManager mgr ) {
		aclConfigurationManager = mgr;
	}

	public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
		this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
	}

	public void setFileServerMetadataProvider( FileServerMetadataProvider fileServerMetadataProvider ) {
		this.fileServerMetadataProvider = fileServerMetadataProvider;
	}

	public void setFileServerResourceConnectionFactoryProvider(FileServerResourceConnectionFactoryProvider fileServerResourceConnectionFactoryProvider) {
		this.fileServerResourceConnectionFactoryProvider = fileServerResourceConnectionFactoryProvider;
	}

	@SystemMethod
	public void start() {
		// Registers the ACL type that every PreAuthorize and PostFilter expression here names. It
		// then creates an entry for the local connection name, which getDefaultConnection checks.
		aclConfigurationManager.registerType( STREAM_CONNECTION_ACL_TYPE, 15, true );
		aclConfigurationManager.createAce( STREAM_CONNECTION_ACL_TYPE, LOCAL_CONNECTION_NAME );

	}

	@SystemMethod
	public void registerFileServer( FileServer fileServer ) {
		// getAnnotation returns null for a class without StreamServer, so such a plugin fails here
		// with NullPointerException before anything is stored.
		StreamServer streamServer = fileServer.getClass().getAnnotation( StreamServer.class );
		String name = streamServer.name();
		assert name != null : "FileServer must have name";
		fileServers.put( name, fileServer );
		// The map entry is added before the connection type is registered. A registration failure
		// is only logged, so the server stays usable through getFileServer.
		registerResourceConnection(fileServer);
	}

    /**
     * Associate stream server with its implementation of resource connection
	 *
     */
    private void registerResourceConnection(FileServer fileServer) {
        // The registration uses the annotation label as the connection name, the ACL type as the
        // security type, and the factory class name as the factory class, and it exposes only the
        // URL property. unregisterResourceConnection rebuilds the same factory-class and label
        // pair to remove it.
        try {
            StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
            ResourceConnectionFactory factory = fileServerResourceConnectionFactoryProvider.createFactory(fileServer);
            ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
            registration.setConnectionName(streamServer.label());
            registration.setCarConnectionName("");
            registration.setSecurityType(STREAM_CONNECTION_ACL_TYPE);
            registration.setConnectionFactoryClass(FileServerResourceConnectionFactory.class.getName());
            registration.setFactory(factory);
			registration.setInternal(streamServer.isInternal());
            List<PropertyMetadata> properties = new ArrayList<>();
            properties.add(FileServerProperties.URL);
            registration.setProperties(properties);
            resourceConnectionConfigurationManager.registerResourceConnection(registration);
			// if internal file server, store also default instance on server
			if (streamServer.isInternal() && resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(streamServer.label(), streamServer.label()) == null) {
				resourceConnectionConfigurationManager.createConnection(new ResourceConnectionType(registration.getConnectionFactoryClass(), registration.getConnectionName()), streamServer.label(), true, new HashMap<>());
			}
		} catch (ResourceConnectionException e) {
		    // Errors are logged and swallowed, so callers of registerFileServer never see a failed
		    // registration.
		    log.error("Error registers File Server with Resource Connection ", e);
        }
    }

	@SystemMethod
	public void unregisterFileServer( FileServer fileServer ) {
		StreamServer streamServer = fileServer.getClass().getAnnotation( StreamServer.class );
		String name = streamServer.name();
		assert name != null : "FileServer must have name";
		// Removes by annotation name. The connection type is then removed by label, which matches
		// how it was registered.
		fileServers.remove( name );
		unregisterResourceConnection(fileServer);
	}

    /**
     * Unregister stream server for its implementation of resource connection factory
     * @param fileServer
     */
	private void unregisterResourceConnection(FileServer fileServer) {
		StreamServer streamServer = fileServer.getClass().getAnnotation( StreamServer.class );
        try {
		    resourceConnectionConfigurationManager.unregisterResourceConnection(new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), streamServer.label()));
		} catch (ResourceConnectionConfigurationException e) {
			log.error("Error unregistered File Server Resource Connection ", e);
        }
    }

	/**
	 * Resolves a URL to a registered plugin. For an esfile URL, the host is treated as a
	 * connection name, and the whole URL is replaced by the URL stored in that name's metadata
	 * before matching. Any other URL is matched as given.
	 */
	public FileServer getFileServer( URL url ) throws FileServerConfigurationException {
		try {
			if( ESFILE_PROTOCOL.equals( url.getProtocol() )) {
				FileServerMetadata fileServerMetadata = fileServerMetadataProvider.getFileServerMetadata( url.getHost() );
				if( fileServerMetadata == null ) {
					// A name unknown to the metadata provider throws FileServerRuntimeException. A
					// URL that no registered server accepts throws IllegalArgumentException at the
					// end.
					throw new FileServerRuntimeException( "File server with name " + url.getHost() + " is not defined" );
				}
				url = new URL( fileServerMetadata.getUrl() );
			}
		} catch( MalformedURLException e ) {
			throw new FileServerRuntimeException( e );
		}
		for (FileServer fileServer : fileServers.values()) {
			if( fileServer.accepts( url )) {
				return fileServer;
			}
		}
		throw new IllegalArgumentException( "No file server accepts url: " + url );
	}

	public Collection<FileServer> listFileServers() {
		// Returns the map's live values view rather than a copy, so later register or unregister
		// calls show through it.
		return fileServers.values();
	}

	@Override
	@Transactional
	@PreAuthorize( "hasPermission(#connection.name, '" + STREAM_CONNECTION_ACL_TYPE + "', 'CREATE')")
	@Audit( module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#connection.name", objectType = OBJECT_TYPE, tags = "Configuration" )
	public FileServerConnection addFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException {
		try {
			// convert throws FileServerConfigurationException when the URL cannot be parsed or no
			// registered server accepts it, so a connection can be added only for a URL some
			// plugin handles. A duplicate-name error from the connection layer is rethrown as this
			// package's DuplicateNameException with the connection name in its message.
			resourceConnectionConfigurationManager.createConnectionDefinition(convert(connection));
			return connection;
		} catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
			throw new DuplicateNameException("File server connection with name [" + connection.getName() + "] already exists");
		} catch (ResourceConnectionConfigurationException e){
			log.error("Error update file server connection definition", e.getMessage());
			throw new FileServerConfigurationException(e);
		}
	}

	@ManagedOperation( description = "Create a new farm" )
	@ManagedOperationParameters( {
			@ManagedOperationParameter( name = "name", description = "FileServer name" ),
			@ManagedOperationParameter( name = "urlAsString", description = "FileServer URL represented as a String" )
	} )
	@Transactional
	@Audit( module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration" )
	public void addFileServerConnection( String name, String urlAsString ) throws MalformedURLException, FileServerConfigurationException {
		assert name != null;
		assert urlAsString != null;
		addFileServerConnection( new FileServerConnection( name, urlAsString ) );
	}

	@Override
	@Transactional
	@PreAuthorize( "hasPermission(#connection.name, '" + STREAM_CONNECTION_ACL_TYPE + "', 'WRITE')" )
	@Audit( module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#connection.name", objectType = OBJECT_TYPE, tags = "Configuration" )
	public void updateFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException {
		try {
		// Goes through the same convert step as add, so an update to a URL that no plugin accepts
		// fails the same way.
		resourceConnectionConfigurationManager.updateConnectionDefinition(convert(connection));
		} catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
			throw new DuplicateNameException("File server connection with name [" + connection.getName() + "] already exists");
		} catch (ResourceConnectionConfigurationException e){
			log.error("Error update file server connection definition", e.getMessage());
			throw new FileServerConfigurationException(e);
		}
	}

	@Override
	@Transactional
	@PreAuthorize( "hasPermission(#connection.name, '" + STREAM_CONNECTION_ACL_TYPE + "', 'DELETE')")
	@Audit( module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#connection.name", objectType = OBJECT_TYPE, tags = "Configuration" )
	public void deleteFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException {
		try {
			// Deletion uses only the connection name and the file-server factory class; the
			// connection's URL and id are not consulted.
			resourceConnectionConfigurationManager.deleteConnectionDefinitionType(connection.getName(), FileServerResourceConnectionFactory.class.getName());
		} catch (ResourceConnectionConfigurationException e){
			log.error("Error delete file server connection definition", e.getMessage());
			throw new FileServerConfigurationException(e);
		}
	}

	@ManagedOperation( description = "Get connection by name" )
	@ManagedOperationParameters( @ManagedOperationParameter( name = "name", description = "Name of FileServerConnection" ))
	@PreAuthorize( "#name == null OR #name.length() == 0 OR hasPermission(#name, '" + STREAM_CONNECTION_ACL_TYPE + "', 'READ')" )
	public FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException {
		try {
			// Both "localhost" and "" map to the built-in default connection instead of a stored
			// one.
			if (LOCALHOST.equals(name) || "".equals(name)) {
				return getDefaultConnection();
			}
		} catch (FileServerConfigurationException e) {
			throw new FileServerConnectionNotFoundException(e);
		}
		FileServerConnection returnValue = null;
		if( name != null ) {
			// Look for a user-defined connection
			List<FileServerConnection> connections = listFileServerConnections();
			// Lists every stored file-server connection, then keeps exact, case-sensitive name
			// matches. The first match wins, so a duplicate name returns whichever definition the
			// listing puts first.
			connections = connections.stream().filter(c-> c.getName().equals(name)).collect(Collectors.toList());
			if(connections != null && connections.size() > 0) {
				returnValue = connections.get(0);
			}
		}
		if( returnValue == null ) {
			throw new FileServerConnectionNotFoundException( "No file server connection with name " + name + " was found" );
		}
		return returnValue;
	}

	@Override
	@ManagedAttribute( description = "Collection of all FileServers that are currently registered")
	@PostFilter( "hasPermission(filterObject.name, '" + STREAM_CONNECTION_ACL_TYPE +"', 'READ')" )
	public List<FileServerConnection> getAllFileServerConnections() {
		// Copied into a mutable ArrayList, from which the PostFilter removes the entries the
		// caller cannot read.
		List<FileServerConnection> connections = listFileServerConnections();
		// Return a copy in a standard ArrayList
		List<FileServerConnection> list = new ArrayList<FileServerConnection>();
		list.addAll( connections );
		return list;
	}

	@Override
	@PreAuthorize( "hasPermission('" + LOCAL_CONNECTION_NAME + "', '" + STREAM_CONNECTION_ACL_TYPE + "', 'READ')" )
	public FileServerConnection getDefaultConnection() throws FileServerConfigurationException {
		if( localConnection == null ) {
			try {
				localConnection = new FileServerConnection();
				localConnection.setName( LOCAL_CONNECTION_NAME );
				URL url = new URL( ESFILE_PROTOCOL, LOCALHOST, "/" );
				localConnection.setUrl( url.toString() );
			} catch ( Exception e ) {
				throw new FileServerConfigurationException( e );
			}
		}
		return localConnection;
	}

	private List<FileServerConnection> listFileServerConnections() {
		// Only definitions whose factory class is the file-server factory are listed. A definition
		// that fails conversion, for example one with no "url" option, is logged and left out, so
		// the result can be shorter than the stored set.
		List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType(FileServerResourceConnectionFactory.class.getName());
		List<FileServerConnection> result = new ArrayList<>();
		definitions.forEach( d -> {
			try {
				result.add(convert(d));
			} catch (FileServerConfigurationException e) {
				log.error("Error to convert Resource Connection", e);
			}
		});
		return result;
	}

	/**
	 * The definition's connection type uses the label of the plugin that accepts the URL, so
	 * conversion depends on getFileServer. Any failure on the way, including an unknown esfile
	 * name or no accepting server, is wrapped in FileServerConfigurationException.
	 */
	private ResourceConnectionDefinition convert(FileServerConnection connection) throws FileServerConfigurationException {
		try {
			Map<String,String> options = new HashMap<String,String>();
			options.put( "url", connection.getUrl() );
			URL url = new URL(connection.getUrl());
			FileServer fileServer = getFileServer(url);
			StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
			return new ResourceConnectionDefinition(connection.getId(),
					connection.getName(), false, new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), streamServer.label()), options);
		} catch (Exception e) {
			throw new FileServerConfigurationException(e);
		}
	}

	private FileServerConnection convert(ResourceConnectionDefinition definition) throws FileServerConfigurationException {
		// Takes the first option named exactly "url". A definition without one throws
		// FileServerConfigurationException instead of producing a connection with no URL.
		Optional<ResourceConnectionDefinition.OptionValue> url = definition.getOptions().stream().filter(o -> o.getName().equals("url")).findFirst();
		if (url.isPresent()) {
			try {
				return new FileServerConnection(definition.getId(), definition.getName(), url.get().getValue());
			} catch (MalformedURLException e) {
				throw new FileServerConfigurationException(e);
			}
		}
		throw new FileServerConfigurationException("Required parameter: URL not define");
	}

}
