/*
 * Manages stored remote server definitions: add, update and remove check permissions through
 * annotations, persist or delete the RemoteServer entity, keep its ACL entry in step and then tell
 * the runtime publisher. The remoteServerAdded, Updated, Removed and Refreshed methods hand such
 * changes to RemoteServerSupport. This server's own definition, stored under the name localhost,
 * is cached, marked as not remote, returned by the id and name lookups and left out of
 * listRemoteServers. start must run first: it registers the entity and ACL type, loads or creates
 * the local definition and connects to the stored servers.
 */
package com.pb.spectrum.platform.server.config.core.remote.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerSupport;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimePublisher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(
	objectName="com.pb.spectrum.platform.config:manager=RemoteServerConfigurationManager",
	description="Remote Server Configuration Manager"
)
public class RemoteServerConfigurationManagerImpl implements RemoteServerConfigurationManager {

    private static final Log log = LogFactory.getLog(RemoteServerConfigurationManager.class);
    
    // Object type for audit entries
    private static final String OBJECT_TYPE = "RemoteServer";
    
    private EntityManager entityManager;
    
    private AclConfigurationManager aclConfigurationManager;
    
    private RemoteServerRuntimeProvider remoteServerRuntimeProvider;
    
    private RemoteServerRuntimePublisher remoteServerRuntimePublisher;
    
    /**
     * Does the connection work for start and for the remoteServer callback methods.
     */
    private RemoteServerSupport remoteServerSupport;
    
    /**
     * Cached by getLocalServer, which the by-id and by-name lookups call first.
     */
    private RemoteServer localServer;

    /** Host and port that this server serves its beans to its peers on (its stored definition). */
    private String localServerHost;

    private int localServerPort;

    /**
     * Set the entity manager
     * 
     * @param manager The entity manager
     */
    public void setEntityManager(EntityManager manager) {
        this.entityManager = manager;
    }
    
    /**
     * Set the ACL configuration manager
     * 
     * @param mgr ACL configuration manager
     */
    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    /**
     * Set the remote server runtime provider
     * 
     * @param runtimeProvider The runtime provider
     */
    public void setRemoteServerRuntimeProvider(RemoteServerRuntimeProvider runtimeProvider) {
        this.remoteServerRuntimeProvider = runtimeProvider;
    }
    
    /**
     * Set the remote server runtime publisher
     * 
     * @param runtimePublisher the remote server runtime publisher
     */
    public void setRemoteServerRuntimePublisher(RemoteServerRuntimePublisher runtimePublisher) {
        this.remoteServerRuntimePublisher = runtimePublisher;
    }
    
    /**
     * Set the remote server support
     * 
     * @param remoteServerSupport the remote server support
     */
    public void setRemoteServerSupport(RemoteServerSupport remoteServerSupport) {
        this.remoteServerSupport = remoteServerSupport;
    }

    /**
     * Read only when getLocalServer finds no stored localhost definition and creates one, so it
     * must be set before start; a stored definition keeps its own host.
     */
    public void setLocalServerHost(String localServerHost) {
        this.localServerHost = localServerHost;
    }

    /**
     * Like the host, read only when getLocalServer creates the local definition.
     */
    public void setLocalServerPort(int localServerPort) {
        this.localServerPort = localServerPort;
    }

    /**
     * Starts up the configuration manager: registers the entity and ACL type and loads the local server
     */
    @SystemMethod
    public void start() {
    	// Registration comes first because getLocalServer and listRemoteServers query and persist
    	// RemoteServer entities.
    	performRegistration();
        getLocalServer();
        // Connect to the stored remote servers; one that is down is connected again on refresh.
        for (RemoteServer remoteServer : listRemoteServers()) {
            try {
                // Goes straight to remoteServerSupport rather than through the runtime publisher
                // that add, update and remove use.
                remoteServerSupport.remoteServerAdded(remoteServer);
            } catch (Exception e) {
                log.warn("Unable to connect to remote server " + remoteServer.getName() + ": " + e);
            }
        }
    }

    private void performRegistration() {
        // Register the entity
        entityManager.registerEntity(RemoteServer.class);
        // Register the object type
        aclConfigurationManager.registerType("Platform.Remote Server", 15, true);
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#getServerVersion()
     */
    public String getServerVersion() {
        return CommonSystemUtils.VERSION;
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#getLocalServer()
     */
    public ServerDefinition getLocalServer() {
        // Only the first call reads the store; later calls return the cached instance.
        if (null == localServer) {
            // Lookup the one and only built-in server for our local host
            StatementBuilder builder = entityManager.createStatementBuilder();
            Select select = builder.select(RemoteServer.class)
                .where(StatementBuilder.eq("name", "localhost"));
            
            // On an empty store the definition of this server is stored first. setRemote(false)
            // only marks the cached instance.
            localServer = performGetSingleServer(select);
            if (null == localServer) {
                RemoteServer server = new RemoteServer();
                server.setName("localhost");
                server.setHost(localServerHost);
                server.setPort(localServerPort);
                // The instance returned by the store is cached, so later id lookups compare
                // against its id.
                localServer = entityManager.persist(server);
            }
            localServer.setRemote(false);
        }
        
        return localServer;
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#addRemoteServer(com.pb.spectrum.platform.server.common.remote.RemoteServer)
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#remoteServer.name, 'Platform.Remote Server', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#remoteServer.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public RemoteServer addRemoteServer(RemoteServer remoteServer) throws SpectrumException {
        if (null == remoteServer) {
            throw new IllegalArgumentException("Remote server cannot be null");
        }

        // getRemoteServerByName checks the local name first, so a new server named localhost is
        // rejected just like any other existing name.
        if (null != getRemoteServerByName(remoteServer.getName())) {
            throw new SpectrumLocalizedRuntimeException("Remote server already exists",
                    "pb.remote.servers.create.error.serverExists",
                    LocalizedErrorInfo.params(new KeyValue("name", remoteServer.getName())));
        }

        // Save the new server
        remoteServer = entityManager.persist(remoteServer);
        
        // Create a default ace for the new server
        aclConfigurationManager.createAce("Platform.Remote Server", remoteServer.getName());
        
        // Notify the runtime
        remoteServerRuntimePublisher.remoteServerAdded(remoteServer);
        
        // Returns the instance from persist, which may differ from the argument.
        return remoteServer;
    }
    
    public void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException {
        // Only passes the addition to remoteServerSupport; nothing is stored here and no
        // permission or audit annotation applies.
        remoteServerSupport.remoteServerAdded(remoteServer);
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#updateRemoteServer(com.pb.spectrum.platform.server.common.remote.RemoteServer)
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#remoteServer.name, 'Platform.Remote Server', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#remoteServer.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void updateRemoteServer(RemoteServer remoteServer) throws SpectrumException {
        if (null == remoteServer) {
            throw new IllegalArgumentException("Remote server cannot be null");
        }
        // The name is needed for the equals comparison and the duplicate check below.
        if (null == remoteServer.getName()) {
            throw new IllegalArgumentException("Remote server cannot have null name");
        }
        
        // The stored state is read before the save, both to fill a missing password and to hand
        // the old definition to the publisher.
        RemoteServer currentRemoteServer = getRemoteServerById(remoteServer.getId());
        // Keep the stored password when none is supplied
        if(remoteServer.getPassword() == null){
            remoteServer.setPassword(currentRemoteServer.getPassword());
        }
            
        // The duplicate check runs only on a rename: saving under the same name passes, while
        // renaming east to west when west exists throws.
        if (!currentRemoteServer.getName().equals(remoteServer.getName())) {
            if (null != getRemoteServerByName(remoteServer.getName())) {
                throw new SpectrumLocalizedRuntimeException("Remote server already exists",
                        "pb.remote.servers.create.error.serverExists",
                        LocalizedErrorInfo.params(new KeyValue("name", remoteServer.getName())));
            }
        }

        // Save it
        entityManager.persist(remoteServer);
        // An update of this server's own definition replaces the cached local instance
        if (currentRemoteServer == localServer) {
            // currentRemoteServer is the cached object when the id was the local one, so the saved
            // copy is read back by id and marked local again.
            localServer = performGetById(remoteServer.getId());
            localServer.setRemote(false);
        }
        
        // Notify the runtime
        remoteServerRuntimePublisher.remoteServerUpdated(currentRemoteServer, remoteServer);
    }
    
    public void remoteServerUpdated(RemoteServer existingRemoteServer, RemoteServer updatedRemoteServer) throws SpectrumException {
        // Like the other callbacks, only forwards to remoteServerSupport, here with both the old
        // and the new definition.
        remoteServerSupport.remoteServerUpdated(existingRemoteServer, updatedRemoteServer);
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#removeRemoteServer(java.lang.String)
     */
    @Override
    @ManagedOperation(description="Delete the remote server with the given name")
    @ManagedOperationParameters({
        @ManagedOperationParameter(name="name", description="Name of the RemoteServer to delete")
    })
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Platform.Remote Server', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void removeRemoteServer(String name) throws SpectrumException {
        // A null name is rejected before any lookup or permission-dependent work.
        if (null == name) {
            throw new IllegalArgumentException("Remote server name cannot be null");
        }

        // Try and load it
        RemoteServer remoteServer = performGetByName(name);

        // If found, go ahead and remove it
        if (null != remoteServer) {
            // Remove it
            entityManager.remove(RemoteServer.class, remoteServer.getId());
            
            // Remove its associated ace
            aclConfigurationManager.deleteAce("Platform.Remote Server", name);
            
            // The runtime is told of the removal only after the entity and its ACE are gone.
            remoteServerRuntimePublisher.remoteServerRemoved(remoteServer);
        } else {
            // An unknown name is not an error: it is logged at debug level and the method returns
            // normally.
            if (log.isDebugEnabled()) {
                log.debug("Unable to load remote server [" + name + "]");
            }
        }
    }
    
    public void remoteServerRemoved(RemoteServer remoteServer) throws SpectrumException {
        remoteServerSupport.remoteServerRemoved(remoteServer);
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#listRemoteServers()
     */
    public List<RemoteServer> listRemoteServers() {
        // Query for all but the local server
        StatementBuilder builder = entityManager.createStatementBuilder();
        // No condition is added, so every stored server, the local one included, comes back.
        Select select = builder.select(RemoteServer.class);

        List<RemoteServer> remoteServers = new ArrayList<RemoteServer>();
        List<RemoteServer> remoteServersWithLocalServer = queryServers(select);
        
        // Filtering is by name: with a local name of localhost, stored servers localhost, east and
        // west give a list of east and west.
        String localServerName = getLocalServer().getName();
        
        for (RemoteServer server : remoteServersWithLocalServer) {
            // Filter out the built-in server
            if (!server.getName().equals(localServerName)) {
                remoteServers.add(server);
            }
        }
        
        // A new list is returned, separate from the query result.
        return remoteServers;
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#getRemoteServerById(java.lang.String)
     */
    @Override
    public RemoteServer getRemoteServerById(String id) {
    	// Calling getLocalServer first fills the cache, so the local id returns the cached
    	// instance marked not remote instead of a fresh store copy.
    	if(getLocalServer().getId().equals(id)) {
    		return localServer;
    	}
    	
        return performGetById(id);
    }
    
    public RemoteServer getRemoteServerByName(String name) {
        // Same shortcut by name; any other name goes to the store.
        if(getLocalServer().getName().equals(name)) {
            return localServer;
        }
        
        return performGetByName(name);
    }
    
    public RemoteServerEntry getRemoteServerEntry(ServerDefinition remoteServer) {
        // The entry comes from remoteServerSupport, not from the store.
        return remoteServerSupport.getEntry(remoteServer);
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#refreshRemoteServers()
     */
    @Override
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Execute", exceptionConvertsToError = true, objectId = "Refresh", objectType = OBJECT_TYPE, tags = "Configuration")
    public void refreshRemoteServers() throws SpectrumException {
        // Notify listeners that all servers need to be refreshed
        for (RemoteServer remoteServer : listRemoteServers()) {
            // The local server is not refreshed, since listRemoteServers leaves it out.
            remoteServerRuntimePublisher.remoteServerRefreshed(remoteServer);
        }
    }

    public void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException {
        remoteServerSupport.remoteServerRefreshed(remoteServer);
    }

    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#testRemoteServer(com.pb.spectrum.platform.server.common.remote.RemoteServer)
     */
    @Override
    public void testRemoteServer(RemoteServer remoteServer) throws SpectrumException {
        // The assert runs only when assertions are enabled; otherwise a null argument is passed on
        // to the provider.
        assert(remoteServer != null);
        
        // A false result becomes an exception naming host and port, for example Unable to connect
        // to east:8080.
        if(!remoteServerRuntimeProvider.testRemoteServer(remoteServer)){
            throw new RemoteServerConfigurationException("Unable to connect to " + remoteServer.getHost() + ":" + remoteServer.getPort());
        }
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager#testRemoteServer(java.lang.String)
     */
    @Override
    @ManagedOperation(description="Tests the remote server with the given name")
    @ManagedOperationParameters({
        @ManagedOperationParameter(name="name", description="Name of the RemoteServer to test")
    })
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Test", exceptionConvertsToError = true, objectId = "#remoteServerName", objectType = OBJECT_TYPE, tags = "Configuration")
    public void testRemoteServer(String remoteServerName) throws SpectrumException {
        // The name lookup includes the local server, so the local name can be tested as well.
        RemoteServer remoteServer = getRemoteServerByName(remoteServerName);
        if(remoteServer == null){
            throw new RemoteServerConfigurationException("No remote server with name: " + remoteServerName);
        }
        
        testRemoteServer(remoteServer);
    }

    /** Perform get remote server by id */
    private RemoteServer performGetById(String id) {
        return entityManager.find(RemoteServer.class, id);
    }

    /** Perform get remote server by name */
    private RemoteServer performGetByName(String name) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(RemoteServer.class)
            .where(StatementBuilder.eq("name", name));
        // Names are kept unique by add and update, so a name matches at most one stored server.
        return performGetSingleServer(select);
    }
    
    /** Perform a get on a single remote server */
    private RemoteServer performGetSingleServer(Select select) {
        RemoteServer server = null;
        
        List<RemoteServer> servers = queryServers(select);
        // No match gives null; more than one match is checked only by the assert, and otherwise
        // the first result is used.
        if (servers != null && servers.size() != 0) {
            assert (servers.size() == 1);
            server = servers.get(0);
        }
        
        return server;
    }
    
    /** Perform the server query */
    @PostFilter("hasPermission(filterObject.name, 'Platform.Remote Server', 'READ')")
    private List<RemoteServer> queryServers(Select select) {
        // Execute the query
        Query<RemoteServer> query = entityManager.createQuery(select);
        List<RemoteServer> servers = query.execute().asList();

        // The query and its results are written to the log only at trace level.
        if (log.isTraceEnabled()) {
            log.trace("query=" + query);
            log.trace("servers=" + servers);
        }
        
        return servers;
    }
}
