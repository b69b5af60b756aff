/*
 * Stores root directories, named mount points for server file browsing, as RootDirectory entities,
 * and pairs each one with an access control entry under "Platform.Server Directory"; it also holds
 * a mountsEnabled flag. start() must run before queries, because it registers the entity class and
 * both ACL types. Lookups by name go through getLocalSystemRootDirectory, which create and the
 * bulk delete also call. Creation persists the entity and then adds its entry, deletion removes
 * the entity and then its entry through the private delete helper, and failures other than a
 * duplicate name are wrapped in LocalSystemConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.system;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.system.DuplicateRootDirectoryException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(
        objectName = "com.pb.spectrum.platform.config:manager=LocalSystemConfigurationManager",
        description = "Local System Configuration Manager")
@PersistentManager(persistName = "LocalSystemConfigurationManager")
public class LocalSystemConfigurationManagerImpl implements LocalSystemConfigurationManager {

    /**
     * The object type shared by every audit record this class writes.
     */
    private static final String OBJECT_TYPE = "ServerDirectory";

    /**
     * Registered in start(); the permission expression on setMountsEnabled repeats this text
     * literally, so the two must change together.
     */
    public static final String SERVER_DIRECTORY_CONFIG_ACL_TYPE = "Platform.System Server Directory Configuration";

    private static final Log log = LogFactory.getLog(LocalSystemConfigurationManagerImpl.class);
    
    private EntityManager entityManager;
    
    private AclConfigurationManager aclConfigurationManager;
    
    private boolean mountsEnabled = false;

    public void start() {
        // The entity class is registered before any query or persist on RootDirectory.
        entityManager.registerEntity(RootDirectory.class);
        aclConfigurationManager.registerType(LocalSystemConfigurationManagerImpl.SERVER_DIRECTORY_CONFIG_ACL_TYPE, 2, true);
        aclConfigurationManager.registerType("Platform.Server Directory"
                                           , 15, true);
    }

    /**
     * @param entityManager the entityManager to set
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * @param aclConfigMgr aclConfigurationManager
     */
    public void setAclConfigurationManager(AclConfigurationManager aclConfigMgr) {
        aclConfigurationManager = aclConfigMgr;
    }

    @Override
    @ManagedOperation(description = "Read a single root directory on the system denoted by the root name.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "name", description = "The name of the root directory to read")})
    @Transactional
    public RootDirectory getLocalSystemRootDirectory(String name) throws LocalSystemConfigurationException {
        // The name is bound through a marker and addParameter, not written into the statement
        // text.
        Select select = entityManager.createStatementBuilder()
                                               .select(RootDirectory.class)
                                               .where(StatementBuilder.eq("name", StatementBuilder.bindMarker()));
        select.addParameter(name);
        
        Query<RootDirectory> query = entityManager.createQuery(select);
        List<RootDirectory> roots = query.execute().asList();

        // Exactly one match is passed through read(); zero matches return null; two or more throw,
        // for example "Found 2 mount points with name [data]".
        if (roots.size() == 1) {
            return read(roots.get(0));
        }

        if (roots.size() == 0) {
            return null;
        }

        throw new LocalSystemConfigurationException(
                "Directory mount name should be unique. Found " + roots.size() + " mount points with name [" + name + "]");
    }

    @Override
    @ManagedOperation(description = "Create a single local system root directory.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "directory",
                                                            description = "An absolute path where the server should root for file browsing. ")})
    @PreAuthorize("hasDefaultPermission('Platform.Server Directory', 'CREATE')")
    @Transactional
    @Audit(module = "Platform",
           level = AuditLogger.Level.INFO,
           event = "Create",
           exceptionConvertsToError = true,
           objectId = "#rootDirectory.name",
           objectType = OBJECT_TYPE,
           tags = "Configuration")
    public void createLocalSystemRootDirectory(RootDirectory rootDirectory) throws LocalSystemConfigurationException {
        
        // The whole directory object is concatenated into the message, so it is built even when
        // debug is off.
        log.debug("A directory has been request to be set as a root directory on the system: " + rootDirectory);
        
        try {
            // A name already held by two or more rows makes this lookup throw
            // LocalSystemConfigurationException, which the general catch below wraps once more.
            RootDirectory existingRootDirectory = getLocalSystemRootDirectory(rootDirectory.getName());
            if (existingRootDirectory != null) {
                throw new DuplicateRootDirectoryException("Duplicate root directory: " + rootDirectory.getName());
            }
            
            entityManager.persist(rootDirectory);
            // The entry is added only after persist succeeds, and both steps share the
            // transaction.
            aclConfigurationManager.createAce("Platform.Server Directory", rootDirectory.getName());
            
        } catch(DuplicateRootDirectoryException e) {
              // A duplicate is rethrown as is, so the general catch below does not wrap it.
              throw e;
            
        } catch(Exception e) {
            log.debug("Error detected when creating a root directory.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation(description = "Update a single local system root directory.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "directory",
                                                            description = "An absolute path where the server should root for file browsing. ")})
    @PreAuthorize("hasPermission(#directory.name, 'Platform.Server Directory', 'WRITE')")
    @Transactional
    @Audit(module = "Platform",
           level = AuditLogger.Level.INFO,
           event = "Update",
           exceptionConvertsToError = true,
           objectId = "#directory.name",
           objectType = OBJECT_TYPE,
           tags = "Configuration")
    public void updateLocalSystemRootDirectory(RootDirectory directory) throws LocalSystemConfigurationException {
        log.debug("An update on a root directory has been requested for directory: " + directory);
        // Update persists the given object directly, with no existence or duplicate-name check and
        // no change to the access entry, even if the name changed.
        entityManager.persist(directory);
    }

    @Override
    @ManagedOperation(description = "Delete a single root directory on the system denoted by the root ID.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "id", description = "The ID of the root directory to delete ")})
    @Transactional
    public void deleteLocalSystemRootDirectoryById(String id) throws LocalSystemConfigurationException {
        
        log.debug("A root directory has been requested for delete. directory id:" + id);
        
        try {
            // An unknown id is ignored without error.
            RootDirectory existingRoot = entityManager.find(RootDirectory.class, id);

            if (existingRoot != null) {
                // The entity's own stored name is passed, so the entry removed matches the stored
                // directory.
                delete(existingRoot, existingRoot.getName());
            }
        } catch(Exception e) {
            log.debug("A PersistenceException occurred while removing the root directory from the system.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation(description = "Delete root directories on the system denoted by the root names.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "name", description = "The names of the root directories to delete ")})
    @Transactional
    public void deleteLocalSystemRootDirectories(List<String> names) throws LocalSystemConfigurationException {
        
        log.debug("Head directories have been requested for delete. directory names:" + names);

        try {
            // Names are handled in order, and the first failure stops the loop and is wrapped; a
            // null list fails on iteration and is wrapped the same way.
            for (String name : names) {
                // Unknown names yield null and are skipped, while a name shared by several rows
                // throws here and ends the loop.
                RootDirectory rootDirectory = getLocalSystemRootDirectory(name);
                if (rootDirectory != null) {
                    delete(rootDirectory, name);
                }
            }
        } catch(Exception e) {
            log.debug("A PersistenceException occurred while removing a root directory from the system.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }
    
    /**
     * Returns its argument unchanged; it exists to carry the READ permission check on the
     * directory's name.
     */
    @PreAuthorize("hasPermission(#rootDirectory.name, 'Platform.Server Directory', 'READ')")
    private RootDirectory read(RootDirectory rootDirectory) {
        return rootDirectory;
    }

    /**
     * Removes the entity by id and then the access entry by the name passed in, under a DELETE
     * check and a Delete audit keyed on that name.
     */
    @PreAuthorize("hasPermission(#existingRoot.name, 'Platform.Server Directory', 'DELETE')")
    @Audit(module = "Platform",
           level = AuditLogger.Level.INFO,
           event = "Delete",
           exceptionConvertsToError = true,
           objectId = "#name",
           objectType = OBJECT_TYPE,
           tags = "Configuration")
    private void delete(RootDirectory existingRoot, String name) {
        entityManager.remove(RootDirectory.class, existingRoot.getId());
        aclConfigurationManager.deleteAce("Platform.Server Directory", name);
    }

    @ManagedOperation(description = "Get a list of all the root directories on the system.")
    @PostFilter("hasPermission(filterObject.name, 'Platform.Server Directory', 'READ')")
    public List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException {
        
        log.debug("A request to retrieve all of the root directories for the local system has been sent to the system.");
        
         try {
            Select select = entityManager.createStatementBuilder().select(RootDirectory.class);
            Query<RootDirectory> query = entityManager.createQuery(select);
           
            return query.execute().asList();
            
        } catch(Exception e) {
            log.debug("A PersistenceException has occurred while retrieve a list of all the RootDirectories on the system.", e);
            throw new LocalSystemConfigurationException(e);            
        }
    
    }

    /**
     * @return the mountsEnabled
     */
    @ManagedAttribute(description = "Returns the boolean that determines whether or not the system honors the mounts.")
    @PersistentAttribute
    public boolean isMountsEnabled() {
        // Returns the in-memory value.
        log.debug("A request to retrieve the mounts-honored status has been sent to the system.");
        return mountsEnabled;
    }

    /**
     * @param enabled the mountsEnabled to set
     */
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Server Directory Configuration', 'WRITE')")
    @Audit(module = "Platform",
           level = AuditLogger.Level.INFO,
           event = "Update",
           exceptionConvertsToError = true,
           objectId = "#enabled ? 'Enable directory restriction' : 'Disable directory restriction'",
           objectType = OBJECT_TYPE,
           tags = "Configuration")
    public void setMountsEnabled(boolean enabled) {
        // Changing the flag needs WRITE on the directory configuration ACL type, and each change
        // is audited as enabling or disabling directory restriction.
        this.mountsEnabled = enabled;
    }
}
