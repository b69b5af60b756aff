/*
 * Keeps resource connection definitions in the persistence store and tracks the connection types
 * that modules register at runtime, checking permissions on both. Create, update and delete load
 * or query `PersistentResourceConnectionDefinition` rows, then create or delete the matching ACL
 * entry and notify the metadata persisters for the connection's type. Update and delete also tell
 * the runtime publisher. Registered types live only in the in-memory `deployedConnections` map,
 * and nearly every read path consults it. Lists leave out rows whose type is not registered or is
 * marked internal, and permission checks depend on the registration's security type. The setters
 * must be called before `start`, and `start` must run before any query, because it registers the
 * entity and the ACL types.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

import static com.pb.spectrum.api.persistence.query.StatementBuilder.and;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.eq;

import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionInfo;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.acls.model.Permission;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the resource connection configuration
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ResourceConnectionConfigurationManager", description = "Resource Connection Configuration Manager")
@PersistentManager
public class ResourceConnectionConfigurationManagerImpl implements ResourceConnectionConfigurationManager {

    /**
     * Audit object type recorded by every create, update and delete audit annotation in this
     * class.
     */
    private static final String OBJECT_TYPE = "DataSourceConfiguration";

    /**
     * The logger category is the interface's name, not this implementation class's name.
     */
    private static final Log log = LogFactory.getLog(ResourceConnectionConfigurationManager.class);

    /**
     * Source of statement builders, queries, finds, persists and removes for the stored
     * definitions; set before `start`, which registers the entity on it.
     */
    private EntityManager entityManager;

    /**
     * Checks permissions for every read path, and creates or deletes the per-connection ACL
     * entries when definitions and registrations change.
     */
    private AclConfigurationManager aclConfigurationManager;

    /**
     * Receives listener registrations, definition updates and removals, and removed connection
     * types, so the runtime side stays in step with the stored configuration.
     */
    private ResourceConnectionRuntimePublisher resourceConnectionRuntimePublisher;

    /**
     * Looked up on each create, update and delete to find the metadata persisters registered for a
     * connection's type string.
     */
    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;

    /**
     * In-memory registry of deployed connection types; it is not persisted, so it is filled only
     * through `registerResourceConnection`. Keys are built from the factory class and connection
     * name. Lookups elsewhere rebuild the key from a stored row's type and typeName, so a row is
     * only visible when those two values equal what the registration used.
     */
    private ConcurrentMap<ResourceConnectionType, ResourceConnectionRegistration> deployedConnections = new ConcurrentHashMap<>();

    /**
     * @param entityManager the entityManager to set
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * @param mgr the aclConfigurationManager to set
     */
    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    /**
     * @param resourceConnectionRuntimePublisher the resourceConnectionRuntimePublisher to set
     */
    public void setResourceConnectionRuntimePublisher(ResourceConnectionRuntimePublisher resourceConnectionRuntimePublisher) {
        this.resourceConnectionRuntimePublisher = resourceConnectionRuntimePublisher;
    }

    public void setPlatformMetadataConfigurationManager(
            PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    /**
     * Must run once the setters are done and before any query. It registers the entity class so
     * selects and finds on it work, and it registers the two ACL types named by the `PreAuthorize`
     * and `PostFilter` expressions below.
     */
    public void start() {
        this.entityManager.registerEntity(PersistentResourceConnectionDefinition.class);
        this.aclConfigurationManager.registerType("Resource Connection.Data Source", 15, true);
        this.aclConfigurationManager.registerType("Resource Connection.Jdbc Driver", 15, true);
    }

    @Override
    public void registerListener(ResourceConnectionEventListener listener) {
        // Only delegates; this class keeps no listener state of its own.
        resourceConnectionRuntimePublisher.registerListener(listener);

    }

    @Override
    public void unregisterListener(ResourceConnectionEventListener listener) {
        // Only delegates to the runtime publisher; nothing is tracked here.
        resourceConnectionRuntimePublisher.unregisterListener(listener);

    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#resourceConnectionDefinition.name, 'Resource Connection.Data Source', 'CREATE')")
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Create",
            exceptionConvertsToError = true,
            objectId = "#resourceConnectionDefinition.name",
            objectType = OBJECT_TYPE,
            tags = "Configuration")
    public void createConnectionDefinition(ResourceConnectionDefinition resourceConnectionDefinition) throws
            ResourceConnectionConfigurationException {

        // A null definition is rejected before the audit and permission expressions have anything
        // to read from it.
        if (resourceConnectionDefinition == null) {
            throw new IllegalArgumentException("resourceConnectionDefinition cannot be null");
        }
        // Uniqueness is checked on name plus type, not typeName, so two rows with the same name
        // and type clash even if their type names differ.
        Select s = entityManager
                .createStatementBuilder()
                .select(PersistentResourceConnectionDefinition.class)
                .where(and(eq("name", resourceConnectionDefinition.getName()),
                        eq("type", resourceConnectionDefinition.getResourceConnectionType().getType())));
        try (Query<PersistentResourceConnectionDefinition> q = entityManager.createQuery(s)) {
            ResultSet<PersistentResourceConnectionDefinition> rs = q.execute();
            if (rs.iterator().hasNext()) {
                // Thrown inside the try-with-resources, so the query is closed before the
                // exception leaves the method.
                throw new DuplicateNameException("Connection named [" + resourceConnectionDefinition.getName() + "] already exists");
            }
            // `getDefinition` looks up the registration for this type, which throws
            // `AccessDeniedException` when the caller lacks READ on the type. Create therefore
            // also needs type-level read access.
            PersistentResourceConnectionDefinition resDef = entityManager.persist(getDefinition(resourceConnectionDefinition));

            // The ACL entry is created only after the persist call returns, so a failed persist
            // leaves no ACE behind.
            aclConfigurationManager.createAce("Resource Connection.Data Source", resourceConnectionDefinition.getName());
            // Persisters receive the entity returned by persist, so they see whatever the entity
            // manager gave back rather than the caller's input object.
            callPersistConnectionPersister(resDef);
        }
    }

    /**
     * Wraps the arguments into a definition with a freshly generated random UUID as its id, then
     * goes through the same create path.
     */
    @SystemMethod
    @Override
    public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
                                 Map<String, Serializable> options) throws ResourceConnectionConfigurationException {
        Map<String, String> defOptions = new HashMap<>();
        // Every option value is turned into a string with `toString`, so each value must be
        // non-null. For example, a value of Integer 5432 is stored as "5432".
        options.entrySet().forEach(e -> defOptions.put(e.getKey(), e.getValue().toString()));
        createConnectionDefinition(new ResourceConnectionDefinition(UUID.randomUUID().toString(), connectionName, readOnly, type, defOptions));

    }

    @Override
    @ManagedOperation(description = "Deletes a resource connection")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "name", description = "Name of Connection"),
            @ManagedOperationParameter(name = "typeName", description = "typeName of Connection")
    })
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Delete",
            exceptionConvertsToError = true,
            objectId = "#name",
            objectType = OBJECT_TYPE,
            tags = "Configuration")
    public void deleteConnectionDefinitionTypeName(String name, String typeName) throws ResourceConnectionConfigurationException {
        // The null check comes before the lookup, so a null name fails with
        // `IllegalArgumentException` rather than a query error.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // The connection is matched on name plus typeName. If nothing matches, the method does
        // nothing, and more than one match throws from the lookup.
        ResourceConnectionDefinition rcd = loadConnectionByName(name, "typeName", typeName);
        if (rcd != null) {
            removeResourceConnectionDefinition(rcd);
        }
    }

    @Override
    @ManagedOperation(description = "Deletes a resource connection")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "name", description = "Name of Connection"),
            @ManagedOperationParameter(name = "type", description = "Type of Connection")
    })
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Delete",
            exceptionConvertsToError = true,
            objectId = "#name",
            objectType = OBJECT_TYPE,
            tags = "Configuration")
    public void deleteConnectionDefinitionType(String name, String type) throws ResourceConnectionConfigurationException {
        // Same as the typeName variant except that the lookup matches on the type column.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // With no match this is a silent no-op. A read-only match makes
        // `removeResourceConnectionDefinition` throw before anything is deleted.
        ResourceConnectionDefinition rcd = loadConnectionByName(name, "type", type);
        if (rcd != null) {
            removeResourceConnectionDefinition(rcd);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#resourceConnectionDefinition.name, 'Resource Connection.Data Source', 'WRITE')")
    @Audit(module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Update",
            exceptionConvertsToError = true,
            objectId = "#resourceConnectionDefinition.name",
            objectType = OBJECT_TYPE,
            tags = "Configuration")
    public void updateConnectionDefinition(ResourceConnectionDefinition resourceConnectionDefinition) throws ResourceConnectionConfigurationException {
        // Null is rejected first, because the id, name and type of the argument are all read
        // below.
        if (resourceConnectionDefinition == null) {
            throw new IllegalArgumentException("Resource Connection Definition cannot be null");
        }
        // Looks up the stored row by the incoming id; the lookup throws when no row has that id.
        ResourceConnectionDefinition rc = loadConnectionById(resourceConnectionDefinition.getId());
        // Another connection of the same name and type makes the new name a duplicate.
        ResourceConnectionDefinition sameName = loadConnectionByName(resourceConnectionDefinition.getName(), "type", resourceConnectionDefinition.getResourceConnectionType().getType());
        if (rc == null) {
            String message = "Exception while updating Resource Connection Definition: " + resourceConnectionDefinition.getName() + " not able to load existing connection";
            throw new ResourceConnectionConfigurationException(message);
        } else if (sameName != null && !sameName.getId().equals(resourceConnectionDefinition.getId())) {
            throw new DuplicateNameException("Resource Connection Definition with name [" + resourceConnectionDefinition.getName() + " already exists");
        }
        // Persist, then runtime update, then metadata persisters, in that order. Any failure along
        // the way is logged at trace and rethrown wrapped, with the name and the cause message.
        try {
            // Builds a new entity from the incoming definition. It is not merged into the loaded
            // copy `rc`, so fields absent from the argument are not taken from the stored row.
            PersistentResourceConnectionDefinition resDef = getDefinition(resourceConnectionDefinition);
            resDef = entityManager.persist(resDef);
            resourceConnectionRuntimePublisher.updateConnection(resourceConnectionDefinition);
            callPersistConnectionPersister(resDef);
        } catch (Exception e) {
            String message = "Exception while updating Resource Connection Definition: " + resourceConnectionDefinition.getName() + ": " + e.getMessage();
            log.trace(message, e);
            throw new ResourceConnectionConfigurationException(message, e);
        }

    }

    @Override
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
    public ResourceConnectionDefinition getResourceConnectionDefinitionByName(ResourceConnectionType connectionType, String name) throws ResourceConnectionConfigurationException {
        // Both arguments are required before the type-level permission check. The method-level
        // `PreAuthorize` has already checked READ on the connection name.
        if (name == null || connectionType == null) {
            throw new IllegalArgumentException("Connection name or type cannot be null");
        }
        // If the type is registered, its own security rules decide. Otherwise the check falls back
        // to the default-or-override permission on "Resource Connection." plus the type's name.
        if (!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
            throw new AccessDeniedException("Not authorized to get resource");
        }
        // Matches name, type and typeName all together. If several rows still match, the helper
        // returns the first one rather than failing.
        Select select = entityManager.createStatementBuilder().select(PersistentResourceConnectionDefinition.class).where(and(eq("name", name), eq("type", connectionType.getType()), eq("typeName", connectionType.getName())));
        return getResourceConnectionDefinition(select);
    }

    @Override
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
    @ManagedOperation(description = "Get a Resource Connection Definition by Name and Type")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "connectionType", description = "Connection Type"),
            @ManagedOperationParameter(name = "name", description = "Name of Connection")
    })
    public ResourceConnectionDefinition getResourceConnectionDefinitionByName(String connectionType, String name) throws ResourceConnectionConfigurationException {
        if (name == null || connectionType == null) {
            throw new IllegalArgumentException("Connection name or type cannot be null");
        }
        // This overload only knows a type name. An unregistered name makes the check return false,
        // so lookups for undeployed types are always denied here.
        if (!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
            throw new AccessDeniedException("Not authorized to get resource");
        }
        // Matches only name and typeName, so rows that share both but differ in type are not told
        // apart; the first row returned wins.
        Select select = entityManager.createStatementBuilder().select(PersistentResourceConnectionDefinition.class).where(and(eq("name", name), eq("typeName", connectionType)));
        return getResourceConnectionDefinition(select);
    }

    @ManagedOperation(description = "List of all Resource Connection Definitions")
    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<ResourceConnectionDefinition> listResourceConnectionDefinitions() {
        // An unfiltered select of every stored row. The helper drops unregistered, internal or
        // unreadable types, and `PostFilter` then drops entries whose name the caller cannot read.
        Select select = entityManager.createStatementBuilder().select(PersistentResourceConnectionDefinition.class);
        return getListResourceConnectionDefinition(select);
    }

    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<ResourceConnectionDefinition> listResourceConnectionDefinitionsTypeName(String typeName) {
        // Filters on the typeName column; the helper and `PostFilter` still apply the registration
        // and permission checks.
        Select select = entityManager.createStatementBuilder().select(PersistentResourceConnectionDefinition.class).where(eq("typeName", typeName));
        return getListResourceConnectionDefinition(select);
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<ResourceConnectionDefinition> listResourceConnectionDefinitionsType(String type) {
        // Filters on the type column; the same type-level and name-level filtering applies to the
        // result.
        Select select = entityManager.createStatementBuilder().select(PersistentResourceConnectionDefinition.class).where(eq("type", type));
        return getListResourceConnectionDefinition(select);
    }

    @ManagedOperation(description = "List of all Registered Resource Connection Types")
    public Set<ResourceConnectionType> getResourceConnectionTypes() {
        // A type is listed only when its registration is initialized, the caller has READ on it,
        // and it is not internal. Types registered but not yet initialized by
        // `initializeResourceConnection` stay hidden.
        return deployedConnections.keySet().stream().filter(type -> {
            ResourceConnectionRegistration registration = deployedConnections.get(type);
            boolean permission = hasResourceConnectionPermission(registration, SpectrumPermission.READ);
            return (registration.isInitialized() && permission && !registration.getInternal());
        }).collect(Collectors.toSet());
    }

    @ManagedOperation(description = "List of all Registered Resource Connections")
    public Collection<ResourceConnectionRegistration> getRegisteredResourceConnections() {
        // Unlike `getResourceConnectionTypes`, this keeps internal and uninitialized registrations
        // and filters on read permission alone.
        return deployedConnections.values().stream().filter(registration -> hasResourceConnectionPermission(registration, SpectrumPermission.READ)).collect(Collectors.toList());
    }

    public ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType connectionType) {
        // Denied callers get `AccessDeniedException`. A permitted caller asking for an
        // unregistered type gets null.
        if (!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
            throw new AccessDeniedException("Not authorized to get resource");
        }
        return deployedConnections.get(connectionType);
    }

    @Override
    public void registerResourceConnection(ResourceConnectionRegistration configuration) {
        // `putIfAbsent` keeps the first registration for a key, so a second registration with the
        // same factory class and name is not stored. The ACL step below still runs for it.
        deployedConnections.putIfAbsent(new ResourceConnectionType(configuration.getConnectionFactoryClass(), configuration.getConnectionName()), configuration);
        // With a security type, a per-connection ACE is created under that type. Without one, a
        // whole ACL type named "Resource Connection." plus the connection name is registered. The
        // permission checks below follow the same split.
        if (configuration.getSecurityType() != null) {
            aclConfigurationManager.createAce(configuration.getSecurityType(), configuration.getConnectionName());
        } else {
            aclConfigurationManager.registerType("Resource Connection." + configuration.getConnectionName(), 15, true);
        }
    }

    /**
     * Initializes the factory of every registration tied to the given car connection name. A null
     * `carName` matches nothing, because `equals` with null is false.
     */
    public void initializeResourceConnection(String carName, ClassLoader loader) throws ResourceConnectionConfigurationException {
        try {
            for (ResourceConnectionRegistration configuration : deployedConnections.values()) {
                if (configuration.getCarConnectionName() != null && configuration.getCarConnectionName().equals(carName)) {
                    // The first failing `initFactory` stops the loop. Registrations already
                    // initialized stay initialized, and the error is logged and wrapped.
                    configuration.initFactory(loader);
                }
            }

        } catch (Exception e) {
            log.error("Error initialize Resource Connection " + e.getMessage());
            throw new ResourceConnectionConfigurationException(e);
        }

    }

    /**
     * The reverse of `initializeResourceConnection`; it resets factories for the matching
     * registrations, and a failure stops the loop partway the same way.
     */
    public void unInitializeResourceConnection(String carName) throws ResourceConnectionConfigurationException {
        try {
            for (ResourceConnectionRegistration configuration : deployedConnections.values()) {
                if (configuration.getCarConnectionName() != null && configuration.getCarConnectionName().equals(carName)) {
                    configuration.resetFactory();
                }
            }

        } catch (Exception e) {
            log.error("Error initialize Resource Connection " + e.getMessage());
            throw new ResourceConnectionConfigurationException(e);
        }

    }

    @Override
    public void unregisterResourceConnection(ResourceConnectionType connectionType) throws ResourceConnectionConfigurationException {
        try {
            // Removing an absent key leaves the map unchanged, but the publisher is still told to
            // remove the type. A null type makes the concurrent map throw, and that error is
            // wrapped below.
            deployedConnections.remove(connectionType);
            resourceConnectionRuntimePublisher.removeConnectionType(connectionType);

        } catch (Exception e) {
            log.error("Error unregister Resource Connection " + e.getMessage());
            throw new ResourceConnectionConfigurationException(e);
        }
    }

    /**
     * The `field` argument names the second column to match next to name, so callers choose
     * between "type" and "typeName". Returns null when nothing matches and throws when more than
     * one row does.
     */
    private ResourceConnectionDefinition loadConnectionByName(String name, String field, String value) throws ResourceConnectionConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        try {
            StatementBuilder bld = this.entityManager.createStatementBuilder();
            Select select = bld.select(PersistentResourceConnectionDefinition.class).where(and(eq("name", name), eq(field, value)));

            try (Query<PersistentResourceConnectionDefinition> q = this.entityManager.createQuery(select)) {
                ResultSet<PersistentResourceConnectionDefinition> rs = q.execute();
                List<PersistentResourceConnectionDefinition> resourceConnections = rs.asList();
                ResourceConnectionDefinition connection = getResourceConnectionDefinition(resourceConnections);
                if (connection == null) {
                    log.debug("Unable to load Resource Connection [" + name + "]");
                }
                return connection;
            }
        } catch (ResourceConnectionConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceConnectionConfigurationException("Exception while loading Resource Connection connection by name: " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the name lookup, a missing row is an error here, not a null result.
     */
    private ResourceConnectionDefinition loadConnectionById(String id) throws ResourceConnectionConfigurationException {
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }

        try {
            StatementBuilder bld = this.entityManager.createStatementBuilder();
            // A single-condition `and` matches the same rows as the plain `eq`.
            Select select = bld.select(PersistentResourceConnectionDefinition.class).where(and(eq("id", id)));

            try (Query<PersistentResourceConnectionDefinition> q = this.entityManager.createQuery(select)) {
                ResultSet<PersistentResourceConnectionDefinition> rs = q.execute();
                List<PersistentResourceConnectionDefinition> resourceConnections = rs.asList();
                ResourceConnectionDefinition connection = getResourceConnectionDefinition(resourceConnections);
                if (connection == null) {
                    log.debug("Unable to load Resource Connection with id [" + id + "]");
                    throw new ResourceConnectionException("Resource Connection connection with id" + id + " not found");
                }
                return connection;
            }

        } catch (ResourceConnectionConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceConnectionConfigurationException("Exception while loading Resource Connection connection by id: " + id + ": " + e.getMessage(), e);
        }
    }

    /**
     * Exactly one row gives a definition and zero rows give null. Two or more rows throw, so
     * callers never silently pick one of several matches.
     */
    private ResourceConnectionDefinition getResourceConnectionDefinition(List<PersistentResourceConnectionDefinition> resourceConnections) throws ResourceConnectionConfigurationException {
        ResourceConnectionDefinition connection = null;
        if (resourceConnections.size() == 1) {
            PersistentResourceConnectionDefinition connectionDef = resourceConnections.get(0);
            // The connection type is rebuilt from the stored type and typeName, the same pair used
            // as keys in `deployedConnections`.
            connection = new ResourceConnectionDefinition(connectionDef.getId(), connectionDef.getName(), connectionDef.getReadOnly(), new ResourceConnectionType(connectionDef.getType(), connectionDef.getTypeName()), connectionDef.getOptions());
            log.debug("Found connection [" + connection + "]");
        } else if (resourceConnections.size() == 0) {
            if (log.isDebugEnabled()) {
                log.debug("No resource connections connection returned");
            }
        } else {
            log.error("More than 1 resource connection was returned");
            throw new ResourceConnectionConfigurationException("More than 1 resource connection was returned");
        }
        return connection;
    }

    private boolean hasResourceConnectionTypePermission(String connectionType, Permission permission) {
        // Linear scan over the registered keys for the first one whose name matches; with several
        // types sharing that name, the first found wins. No match returns false straight away,
        // with no default-permission fallback.
        ResourceConnectionType type = deployedConnections.keySet().stream().filter(t -> t.getName().equals(connectionType)).findFirst().orElse(null);
        if (type == null) {
            return false;
        }
        ResourceConnectionRegistration reg = deployedConnections.get(type);
        if (reg != null) {
            return hasResourceConnectionPermission(reg, permission);
        } else {
            // Reached only if the key vanished from the map between the scan and this lookup; the
            // check then falls back to the name-based default permission.
            return hasResourceConnectionPermission(connectionType, permission);
        }
    }


    private boolean hasResourceConnectionTypePermission(ResourceConnectionType connectionType, Permission permission) {
        ResourceConnectionRegistration reg = deployedConnections.get(connectionType);
        if (reg != null) {
            return hasResourceConnectionPermission(reg, permission);
        } else {
            // Unregistered types fall back to the default-or-override permission on "Resource
            // Connection." plus the type name, which is the ACL type `registerResourceConnection`
            // registers when there is no security type.
            return hasResourceConnectionPermission(connectionType.getName(), permission);
        }
    }

    private boolean hasResourceConnectionPermission(ResourceConnectionRegistration connectionRegistration, Permission permission) {
        boolean hasPermission;
        // Registrations with a security type are checked per connection against their own ACE.
        // Those without one are checked against the ACL type registered for the connection name.
        if (connectionRegistration.getSecurityType() != null) {
            hasPermission = aclConfigurationManager.hasPermission(connectionRegistration.getConnectionName(), connectionRegistration.getSecurityType(),
                    permission.getMask());
        } else {
            hasPermission = aclConfigurationManager.hasDefaultOrOverridePermission("Resource Connection." + connectionRegistration.getConnectionName(), permission.getMask());
        }
        return hasPermission;
    }

    private boolean hasResourceConnectionPermission(String connectionName, Permission permission) {
        return aclConfigurationManager.hasDefaultOrOverridePermission("Resource Connection." + connectionName, permission.getMask());
    }

    /**
     * Rows whose type is not registered, or whose registration is internal, are left out, as are
     * rows whose type the caller cannot read. Each row gets its own permission check, even when
     * several rows share a type.
     */
    private List<ResourceConnectionDefinition> getListResourceConnectionDefinition(Select select) {
        List<ResourceConnectionDefinition> result = new ArrayList<>();
        try (Query<PersistentResourceConnectionDefinition> q = this.entityManager.createQuery(select);) {
            ResultSet<PersistentResourceConnectionDefinition> rs = q.execute();
            List<PersistentResourceConnectionDefinition> data = rs.asList();
            for (PersistentResourceConnectionDefinition connectionDef : data) {
                ResourceConnectionType type = new ResourceConnectionType(connectionDef.getType(), connectionDef.getTypeName());
                if (deployedConnections.get(type) != null && !deployedConnections.get(type).getInternal()) {
                    ResourceConnectionDefinition def = new ResourceConnectionDefinition(connectionDef.getId(), connectionDef.getName(), connectionDef.getReadOnly(), type, connectionDef.getOptions());
                    if (hasResourceConnectionTypePermission(def.getResourceConnectionType(), SpectrumPermission.READ)) {
                        result.add(def);
                    }
                }
            }
        }
        return result;
    }

    private ResourceConnectionDefinition getResourceConnectionDefinition(Select select) {
         try (Query<PersistentResourceConnectionDefinition> q = this.entityManager.createQuery(select);) {
             ResultSet<PersistentResourceConnectionDefinition> rs = q.execute();
             List<PersistentResourceConnectionDefinition> data = rs.asList();
             // An empty result gives null. Otherwise the first row is used, with no check for
             // further matches, unlike `getResourceConnectionDefinition(List)`.
             if (data.size() <= 0) {
                 return null;
             }
             PersistentResourceConnectionDefinition connectionDef = data.get(0);
             return new ResourceConnectionDefinition(connectionDef.getId(), connectionDef.getName(), connectionDef.getReadOnly(), new ResourceConnectionType(connectionDef.getType(), connectionDef.getTypeName()), connectionDef.getOptions());
         }
    }

    private void removeResourceConnectionDefinition(ResourceConnectionDefinition resourceConnectionDefinition) throws ResourceConnectionConfigurationException {
        // Read-only definitions are refused before the try block, so this exception reaches the
        // caller unwrapped.
        if (resourceConnectionDefinition.getReadOnly()) {
            throw new ReadOnlyResourceConnectionException("Connection with name " + resourceConnectionDefinition.getName() + " is read only");
        }

        try {
            // The stored entity is fetched before removal so the persisters can still be given its
            // options. If it is already gone, they are skipped, but removal and ACE deletion still
            // run.
            PersistentResourceConnectionDefinition storedDefinition = entityManager.find(PersistentResourceConnectionDefinition.class, resourceConnectionDefinition.getId());
            if (storedDefinition != null) {
                callRemoveConnectionPersister(storedDefinition);
            }
            // Row, then ACE, then runtime publisher. A failure at any step wraps the cause and
            // stops the later steps.
            this.entityManager.remove(PersistentResourceConnectionDefinition.class, resourceConnectionDefinition.getId());
            aclConfigurationManager.deleteAce("Resource Connection.Data Source", resourceConnectionDefinition.getName());
            resourceConnectionRuntimePublisher.removeConnection(resourceConnectionDefinition);

        } catch (Exception e) {
            String message = "Exception while deleting DataSource connection: " + resourceConnectionDefinition.getName() + ": " + e.getMessage();
            if (log.isTraceEnabled()) {
                log.trace(message, e);
            }

            throw new ResourceConnectionConfigurationException(message, e);
        }
    }

    private PersistentResourceConnectionDefinition getDefinition(ResourceConnectionDefinition resourceConnectionDefinition) {
        String masked = null;
        // Throws `AccessDeniedException` when the caller lacks READ on the type; an unregistered
        // type yields null and no masked property.
        ResourceConnectionRegistration reg = getResourceConnectionRegistration(resourceConnectionDefinition.getResourceConnectionType());
        if (reg != null) {
            List<PropertyMetadata> pm = reg.getProperties();
            if (pm != null) {
                for (PropertyMetadata p : pm) {
                    // Only the first property flagged as masked is passed on. For properties
                    // [host, password(masked), token(masked)], masked becomes "password".
                    if (p.getMasked()) {
                        masked = p.getName();
                        break;
                    }
                }
            }
        }
        return new PersistentResourceConnectionDefinition(resourceConnectionDefinition, masked);
    }

    @SystemMethod
    private void callPersistConnectionPersister(PersistentResourceConnectionDefinition connection) {
        // Persisters are looked up by the type string only. Null or empty results skip
        // notification entirely.
        List<MetadataPersister<ResourceConnectionInfo>> connectionPersisters = platformMetadataConfigurationManager
                .getMetadataPersisters(ResourceConnectionInfo.class, connection.getType());
        if (connectionPersisters != null && connectionPersisters.size() > 0) {
            Map<String, Serializable> options = new HashMap<>();
            // The stored options are copied into a map of Serializable values, which is what
            // `ResourceConnectionInfo` takes.
            connection.getOptions().entrySet().forEach(o -> options.put(o.getKey(), o.getValue()));
            // Each persister gets its own new info object built from the same id, name, type and
            // options.
            connectionPersisters.forEach(persister -> persister.persist(new ResourceConnectionInfo(connection.getId(), connection.getName(),
                    new ResourceConnectionType(connection.getType(), connection.getTypeName()), options)));
        }
    }

    @SystemMethod
    private void callRemoveConnectionPersister(PersistentResourceConnectionDefinition connection) {
        // The same lookup as on persist, keyed by the stored entity's type. It runs before the row
        // is removed, so the options below are still readable.
        List<MetadataPersister<ResourceConnectionInfo>> connectionPersisters = platformMetadataConfigurationManager
                .getMetadataPersisters(ResourceConnectionInfo.class, connection.getType());
        if (connectionPersisters != null && connectionPersisters.size() > 0) {
            Map<String, Serializable> options = new HashMap<>();
            connection.getOptions().entrySet().forEach(o -> options.put(o.getKey(), o.getValue()));
            // Each persister's `remove` receives the same data that persist would have sent.
            connectionPersisters.forEach(persister -> persister.remove(new ResourceConnectionInfo(connection.getId(), connection.getName(),
                    new ResourceConnectionType(connection.getType(), connection.getTypeName()), options)));
        }
    }
}
