package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.api.connection.jdbc.JdbcProperties;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimePublisher;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exposed as a JMX managed resource and marked as a persistent manager; start passes this instance
 * to the connection manager as a listener, which then reaches it through getType and the callbacks
 * at the end of the class.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=JdbcDataSourceConfigurationManager"
, description="JDBC Data Source Configuration Manager")
@PersistentManager
public class JdbcDataSourceConfigurationManagerImpl
        implements JdbcDataSourceConfigurationManager {

    /**
     * The logger is keyed on the interface class rather than on this implementation, so its output
     * appears under the interface's category.
     */
    private static final Log log
        = LogFactory.getLog(JdbcDataSourceConfigurationManager.class);

    /**
     * The objectType written into audit entries for connection create, update and delete.
     */
    private static final String OBJECT_TYPE = "JDBCConfiguration";
    /**
     * The objectType written into audit entries for driver create, update and delete.
     */
    private static final String OBJECT_TYPE_DRIVER = "JDBCDriver";
    
    /**
     * Receives driver publish and unpublish calls from createDriver, updateDriver and
     * deleteDriver, and connection removals from the listener callbacks.
     */
    private JdbcDataSourceRuntimePublisher dataSourceRuntimePublisher;
    /**
     * Used to register, query, persist and remove PersistentDataSourceDriver records;
     * registerDrivers and the load methods query it, so the entity must be registered in start
     * before those run.
     */
    private EntityManager entityManager;    
    /**
     * Starts at 2000; getMaxItems resets any value of zero or below to 2000 before returning it.
     */
    private int maxItems = 2000;
    /**
     * Holds one entry per created driver under the "Resource Connection.Jdbc Driver" type;
     * createDriver adds the entry and deleteDriver removes it.
     */
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Stores the connection definitions and the resource connection registrations built for each
     * driver.
     */
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;
    /**
     * Builds the ResourceConnectionFactory that each driver registration carries.
     */
    private JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider;
   
    /**
     * Keyed by driver name and filled only by deployDriver; getDriverByName, loadDriverByName and
     * loadDeployedDriverByName all consult this map before storage.
     */
    private ConcurrentHashMap<String,DataSourceDriver> deployedDrivers
        = new ConcurrentHashMap<String,DataSourceDriver>();

    /**
     * The setters below inject collaborators that are dereferenced without null checks, so each
     * must be set before start or any other method is called.
     */
    public void setDataSourceRuntimePublisher(JdbcDataSourceRuntimePublisher runtimePublisher) {
        this.dataSourceRuntimePublisher = runtimePublisher;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }
    
    public void setJdbcDataSourceResourceConnectionFactoryProvider(JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider) {
        this.jdbcDataSourceResourceConnectionFactoryProvider = jdbcDataSourceResourceConnectionFactoryProvider;
    }
    
    /**
     * The order matters: the entity type must be registered before registerDrivers queries it, and
     * the listener is registered last, after the stored drivers' connections exist.
     */
    @SystemMethod
    public void start() {
        performRegistration();

        registerDrivers();
    
        // From here on the connection manager can call back into getType, removeConnection and
        // updateConnection(ResourceConnectionDefinition).
        this.resourceConnectionConfigurationManager.registerListener(this);

    }

    /**
     * Makes PersistentDataSourceDriver known to the entity manager so that it can be selected,
     * persisted and removed later.
     */
    private void performRegistration() {
        this.entityManager.registerEntity(PersistentDataSourceDriver.class);
    }

    /**
     * Loads every stored driver and registers a resource connection for each one that is not
     * auto-deployed. Auto-deployed drivers are left to deployDriver, which merges their stored
     * settings in before it registers them.
     */
    private void registerDrivers() {
        StatementBuilder stmtBuilder = this.entityManager.createStatementBuilder();
            
        Select select = stmtBuilder.select(PersistentDataSourceDriver.class);
        Query<PersistentDataSourceDriver> query = this.entityManager.createQuery(select);           
        
        // registerResourceConnection logs its own ResourceConnectionException and
        // MalformedURLException failures, so one driver that fails to register does not stop the
        // drivers after it.
        query.execute().asList()
            .stream()
            .filter(driver -> !driver.isAutoDeployed())
            .forEach(driver -> registerResourceConnection(convert(driver)));

        
    }

    /**
     * Adds a runtime-supplied driver to deployedDrivers and registers its resource connection. A
     * null driver is only logged and ignored.
     */
    @Override
    public void deployDriver(DataSourceDriver driver) {
        if (driver == null) {            
            log.error("Attempt to deploy a null driver");
            return;
        }
        
        // if the driver is auto deployed, allow deployment
        // but override the user alterable fields with the stored
        // driver of the same auto deployed name if available,
        // or use the auto deployed driver details directly if no
        // such driver is available in the database.
        // The URLs always come from the auto deployed driver.
        
        if(driver.isAutoDeployed()) {
            // The stored copy is looked up by the driver's autoDeployedName; lookup failures are
            // swallowed, so deployment then goes on with the incoming details unchanged.
            try {
                DataSourceDriver driverPersistent = loadDeployedDriverByName(driver.getAutoDeployedName());
                
                // The stored values replace the incoming name, template, id, parameters and
                // stored-procedure class, while the incoming JDBC class name is kept.
                if(driverPersistent != null) {
                    // set the transient fields with props from the above driver
                    driver.setName(driverPersistent.getName());
                    driver.setConnectionStringTemplate(driverPersistent.getConnectionStringTemplate());
                    driver.setId(driverPersistent.getId());
                    driver.setParameters(driverPersistent.getParameters());
                    driver.setStoredProcedureClassName(driverPersistent.getStoredProcedureClassName());
                }
            } catch(DataSourceConfigurationException ex) {
            }
        } 
        
        // The key is the name after any override above: an incoming driver named "X" whose stored
        // copy is named "Y" is placed under "Y".
        if (deployedDrivers.containsKey(driver.getName())) {
            log.warn("Driver with name ["+driver.getName()+"] already exists.  Overwriting existing driver.");
        }

        // Replaces any earlier driver under the same name; the warning above is the only sign of
        // the replacement.
        deployedDrivers.put(driver.getName(), driver);
        log.info("Deployed JDBC driver: "+driver.getName());

        // Registration runs again even when an earlier driver was replaced, so the new factory and
        // properties take the place of the old ones in the connection manager.
        registerResourceConnection(driver);
    }

    /**
     * Registers a resource connection for the driver without adding it to deployedDrivers; the
     * name check only produces a warning.
     */
    public void publishDriver(DataSourceDriver driver) {
        if (driver == null) {            
            log.error("Attempt to deploy a null driver");
            return;
        }
        
        if (deployedDrivers.containsKey(driver.getName())) {
            log.warn("Driver with name ["+driver.getName()+"] already exists.  Overwriting existing driver.");
        }

        log.info("Published JDBC driver: "+driver.getName());

        registerResourceConnection(driver);
    }

    /**
     * Builds a registration whose connection name is the driver name and whose factory class is
     * the JDBC factory type, with a factory from the provider and a property list chosen from the
     * driver's template.
     */
    private void registerResourceConnection(DataSourceDriver driver) {
        try{
            // Register the connection of the jdbc driver.
            if(driver.getClassLoader() == null && driver.urls().size() > 0) {
                driver.setClassLoader(driver.urls());
            }
                
            ResourceConnectionFactory factory = jdbcDataSourceResourceConnectionFactoryProvider.createFactory(driver);

            ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
            registration.setConnectionName(driver.getName());
            registration.setCarConnectionName("");
            registration.setSecurityType("Resource Connection.Jdbc Driver");
            registration.setConnectionFactoryClass("Platform.JdbcDataSourceResourceConnectionFactory");
            registration.setFactory(factory);

            // These property descriptions define what a connection using this driver is asked to
            // supply.
            List<PropertyMetadata> properties = new ArrayList<>();

            // With a non-blank template, properties are derived from the template by
            // JdbcProperties.CONNECTION, followed by one property per driver parameter. A blank or
            // null template falls back to URL, username and password.
            if(StringUtils.isNotBlank(driver.getConnectionStringTemplate())) {
                properties.addAll(JdbcProperties.CONNECTION.getPropertiesMetadata(driver.getConnectionStringTemplate()));
                // the driver parameters are added as further properties
                properties.addAll(
                    driver.getParameters().stream().map(JdbcProperties.CONNECTION::getPropertyMetadata)
                        .collect(Collectors.toList())
                );
            }
            else {
                properties.add(JdbcProperties.CONNECTION.URL);
                properties.add(JdbcProperties.CONNECTION.USERNAME);
                properties.add(JdbcProperties.CONNECTION.PASSWORD);
            }

            registration.setProperties(properties);

            this.resourceConnectionConfigurationManager.registerResourceConnection(registration);

        } catch(ResourceConnectionException | MalformedURLException ex) {
            log.error("Error registers JDBC Resource Connection "+ex.getMessage());
        }
    }
    
    /**
     * Removes the driver from deployedDrivers and unregisters its connection type. The type uses
     * the stored driver's own name when one is found, and otherwise the given name.
     */
    @Override
    public void undeployDriver(String name) {
        try {
            DataSourceDriver driver = deployedDrivers.get(name);
            String driverName = name;

            if(driver != null) {
                driverName = driver.getName();
                deployedDrivers.remove(name);
            }

            this.resourceConnectionConfigurationManager.unregisterResourceConnection(
                new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory"
                        , driverName)
            );
        } catch(ResourceConnectionException ex) {
            log.error("Error Unregister Resource Connection "+ex.getMessage());
        }

        // Logged even when unregistering failed, since that failure is only logged above.
        log.info("Undeployed JDBC driver: "+name);
    }
    
    /**
     * Checks CREATE permission on the connection name and writes an audit entry. It then validates
     * the options and stores a definition whose type is named after the connection's driver.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceConnection.name, 'Resource Connection.Data Source', 'CREATE')")
    @Audit(tags = {"Configuration"}
    , module = "Platform"
    , level = AuditLogger.Level.INFO
    , event = "Create"
    , objectType = OBJECT_TYPE
    , objectId = "#dataSourceConnection.name"
    , exceptionConvertsToError = true)
    public void createConnection(DataSourceConnection dataSourceConnection) throws DataSourceConfigurationException {

        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        // Validation runs before conversion, so a bad port value is rejected before any definition
        // is built.
        validateDataSource(dataSourceConnection.getOptions());

        try {
        	ResourceConnectionDefinition definition = convert(dataSourceConnection);
            this.resourceConnectionConfigurationManager.createConnectionDefinition(definition);
        } catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
            throw new DuplicateNameException("Connection named ["+dataSourceConnection.getName()+"] already exists");
        } catch (ResourceConnectionConfigurationException ex) {
            // Any other configuration failure from the connection manager is wrapped unchanged as
            // the cause.
            throw new DataSourceConfigurationException(ex);
        }
        
    }

    /**
     * Deletes the definition with this name under the JDBC factory type, after a DELETE permission
     * check and an audit entry.
     */
    @Override
    @ManagedOperation(description = "Deletes a datasource connection")
    @ManagedOperationParameter(name = "name", description = "Name of Connection")
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
    @Audit(tags = {"Configuration"}
            , module = "Platform"
            , level = AuditLogger.Level.INFO
            , event = "Delete"
            , objectType = OBJECT_TYPE
            , objectId = "#name"
            , exceptionConvertsToError = true)
    public void deleteConnection(String name) throws DataSourceConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        try {
        	resourceConnectionConfigurationManager.deleteConnectionDefinitionType(name, "Platform.JdbcDataSourceResourceConnectionFactory");            
        	
        } catch (Exception e) {
            String message = "Exception while deleting DataSource connection: " + name + ": " + e.getMessage();
            log.trace(message, e);
            throw new DataSourceConfigurationException(message, e);
        }
    }
    
    /**
     * Updates a stored connection definition, after a WRITE permission check on the connection
     * name and an audit entry.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceConnection.name, 'Resource Connection.Data Source', 'WRITE')")
    @Audit(tags = {"Configuration"}
    , module = "Platform"
    , level = AuditLogger.Level.INFO
    , event = "Update"
    , objectType = OBJECT_TYPE
    , objectId = "#dataSourceConnection.name"
    , exceptionConvertsToError = true)
    public void updateConnection(DataSourceConnection dataSourceConnection) throws DataSourceConfigurationException {

        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        validateDataSource(dataSourceConnection.getOptions());
        
        ResourceConnectionDefinition definition = convert(dataSourceConnection);
        
        ResourceConnectionDefinition currentConnection;
        
        try {
            // The lookup is by the submitted name and driver type, so the definition must already
            // exist under that name.
            currentConnection = resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(definition.getResourceConnectionType(), definition.getName());
            // A match with a different id means the name belongs to another connection: updating
            // id 5 to name "sales" while id 7 holds "sales" throws DuplicateNameException.
            if ((currentConnection != null) && !currentConnection.getId().equals(dataSourceConnection.getId())) {
                throw new DuplicateNameException("Exception while updating DataSource connection: DataSource connection name already exists in database - " + dataSourceConnection.getName());
            }
        } catch (ResourceConnectionConfigurationException e) {
            throw new DataSourceConfigurationException("Exception while updating DataSource connection: " + e.getMessage(), e);
        }

        
        // The generic catch below also wraps the not-found exception thrown here, so callers see
        // it as the cause of another DataSourceConfigurationException.
        try {
            if (currentConnection == null) {
                throw new DataSourceConfigurationException("Unable to load datasource connection ["+dataSourceConnection.getName()+"]");
            }
            
            // update the transient fields in the persistent object
            currentConnection.setName(definition.getName());
            currentConnection.setResourceConnectionType(definition.getResourceConnectionType());
            currentConnection.setOptions(definition.getOptions());

            resourceConnectionConfigurationManager.updateConnectionDefinition(currentConnection);

        } catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while updating DataSource connection: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the named DataSourceConnection
     * @param name The name of the connection to return
     * @return the connection, or null if no connection is found
     */
    @ManagedOperation(description = "Returns a DataSourceConnection by its name")
    @ManagedOperationParameter(name = "name", description = "Connection Name")
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {
        // Returns null when no connection has this name and throws when more than one does; the
        // permission check applies only to callers coming through the proxy.
        return loadConnectionByName(name);
    }
    
    /**
     * Loads all data source connections
     * @return All data source connections.  Should never be null, but may be empty.
     */
    @ManagedOperation(description = "Returns all DataSourceConnections")
    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<DataSourceConnection> listConnections() {
    		// Lists every definition of the JDBC factory type and turns each into a
    		// DataSourceConnection, which resolves its driver by the type's name.
    		List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType("Platform.JdbcDataSourceResourceConnectionFactory");
    		
    		List<DataSourceConnection> result = new ArrayList<DataSourceConnection>();
    		definitions.forEach(d ->
    		{
    			
    			DataSourceConnection connection;
				// A definition whose conversion fails is logged and skipped, so one broken
				// connection does not hide the others; @PostFilter then drops the connections the
				// caller cannot read.
				try {
					connection = convert(d);
					result.add(connection);
				} catch (DataSourceConfigurationException e) {
					log.warn("Unable to load connection: " + d.getName(), e);
				}
    			
    			});
 
            return result;
    }
    
    @Override
    @ManagedOperation(description = "List of all datasource drivers")
    @PostFilter("filterObject.readOnly or hasPermission(filterObject.name, 'Resource Connection.Jdbc Driver', 'READ')")
    public List<DataSourceDriver> listDataSourceDrivers() {
        // Combines the deployed drivers with the stored drivers that are not auto-deployed;
        // @PostFilter keeps read-only drivers whatever the caller's permissions.
        List<DataSourceDriver> drivers =  new ArrayList<DataSourceDriver>(this.deployedDrivers.values());

        StatementBuilder stmtBuilder = this.entityManager.createStatementBuilder();
        
        Select select = stmtBuilder.select(PersistentDataSourceDriver.class);
        Query<PersistentDataSourceDriver> query = this.entityManager.createQuery(select);
        
        for(PersistentDataSourceDriver driver : query.execute().asList()) {
            if(!driver.isAutoDeployed()) {
                drivers.add(convert(driver));
            }
        }
        
        return drivers;
    }
    
    @ManagedOperation(description = "List of deployed datasource drivers")
    public List<DataSourceDriver> listDeployedDrivers() {
        // Returns a copy, so callers cannot change deployedDrivers through the list.
        return new ArrayList<DataSourceDriver>(this.deployedDrivers.values());
    }
    
    /**
     * Loads the named DataSourceDriver
     * @param name The name of the driver to return
     * @return the driver, or null if no driver is found
     */
    @ManagedOperation(description = "Returns a DataSourceDriver by its name")
    @ManagedOperationParameter(name="name", description="DataSourceDriver Name")
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Jdbc Driver', 'READ')")
    public DataSourceDriver getDriverByName(String name) throws DataSourceConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        if (this.deployedDrivers.containsKey(name)) {
            return this.deployedDrivers.get(name);
        }
        else {
            return loadDriverByName(name);
        }
    }
    
    /**
     * Finds a deployed driver whose autoDeployedName matches, then falls back to storage matched
     * on the autoDeployedName column.
     */
    private DataSourceDriver getDriverByDeployedNameInternal(String name) throws DataSourceConfigurationException {

        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        // findFirst means that when several deployed drivers share an autoDeployedName, the first
        // one in map iteration order is returned.
        DataSourceDriver driver = this.deployedDrivers.values().stream().filter(d -> name.equals(d.getAutoDeployedName())).findFirst().orElse(null);
        if(driver!=null) {
            return driver;
        } else {
            return loadDeployedDriverByName(name);
        }
    }
    
    /**
     * Creates a stored driver: it checks the name, persists the driver, adds an ACL entry and
     * publishes it to the runtime, all within one transaction.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceDriver.name, 'Resource Connection.Jdbc Driver', 'CREATE')")
    @Audit(tags = {"Configuration"}
            , module = "Platform"
            , level = AuditLogger.Level.INFO
            , event = "Create"
            , objectType = OBJECT_TYPE_DRIVER
            , objectId = "#dataSourceDriver.name"
            , exceptionConvertsToError = true)
    public void createDriver(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException {

        if (dataSourceDriver == null) {
            throw new IllegalArgumentException("dataSourceDriver cannot be null");
        }

        if (dataSourceDriver.getName() == null) {
            throw new IllegalArgumentException("dataSourceDriver name cannot be null");
        }

        String message = "Exception while creating DataSource driver: ";
        
        // loadDriverByName checks deployed names as well as stored ones, so a name already used by
        // a deployed driver is also rejected.
        if (loadDriverByName(dataSourceDriver.getName()) != null) {
            throw new DuplicateNameException(message + "DataSource driver name already exists in database: " + dataSourceDriver.getName());
        }
 
        entityManager.persist(convert(dataSourceDriver));
        // The ACL entry is created after the persist, so a persist failure leaves no entry behind.
        aclConfigurationManager.createAce("Resource Connection.Jdbc Driver", dataSourceDriver.getName());
        
        dataSourceRuntimePublisher.publishDriver(dataSourceDriver);
    }
    
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Jdbc Driver', 'DELETE')")
    @Audit(tags = {"Configuration"}
            , module = "Platform"
            , level = AuditLogger.Level.INFO
            , event = "Delete"
            , objectType = OBJECT_TYPE_DRIVER
            , objectId = "#name"
            , exceptionConvertsToError = true)
    public void deleteDriver(String name) throws DataSourceConfigurationException {
        // Deletes a stored driver only when it exists, no connection uses it, and it is neither
        // read-only nor auto-deployed; the checks run in that order.
        String message = "Exception while deleting DataSource driver: ";

        DataSourceDriver dataSourceDriver = loadDriverByName(name);

        if (dataSourceDriver == null) {
            throw new DriverNotFoundException("A driver with name '"+name+"' cannot be found");
        }
        
        // The driver name is the connections' type name; the type is the factory class.
        List<ResourceConnectionDefinition> connections = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType("Platform.JdbcDataSourceResourceConnectionFactory").stream()
                .filter(d -> dataSourceDriver.getName().equals(d.getResourceConnectionType().getName()))
                .collect(Collectors.toList());
        
        // For connections "a" and "b" the message ends with ": DataSource driver is being used by
        // the following connections: a, b".
        if(connections.size() > 0) {
        	// a driver still used by connections cannot be deleted
        	List<String> listNames = connections.stream()
					.map(ResourceConnectionDefinition::getName)
					.collect(Collectors.toList());
        	
            throw createDriverReferenceException(message, listNames);
        }

        if (dataSourceDriver.isReadOnly()) {
            throw new ReadOnlyException(message + " DataSource driver is read-only: " + dataSourceDriver.getName());
        }

        if(dataSourceDriver.isAutoDeployed()) {
            throw new ReadOnlyAutoDeployedException(message + " DataSource driver deployed and read-only: " + dataSourceDriver.getName());
        } 

        // The runtime is unpublished first, then the record is removed by id and its ACL entry
        // deleted; any failure in these steps is wrapped as the cause.
        try {
            // unpublish from the runtime before removing the stored driver
            dataSourceRuntimePublisher.unpublishDriver(dataSourceDriver.getName(), dataSourceDriver.getJdbcDriverClassName());
            entityManager.remove(PersistentDataSourceDriver.class, dataSourceDriver.getId());
            aclConfigurationManager.deleteAce("Resource Connection.Jdbc Driver",name);
        }
        catch (Exception e) {
            throw new DataSourceConfigurationException(e);
        }
    }
    
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceDriver.name, 'Resource Connection.Jdbc Driver', 'WRITE')")
    @Audit(tags = {"Configuration"}
            , module = "Platform"
            , level = AuditLogger.Level.INFO
            , event = "Update"
            , objectType = OBJECT_TYPE_DRIVER
            , objectId = "#dataSourceDriver.name"
            , exceptionConvertsToError = true)
    public void updateDriver(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException {
        // Updates a stored driver in place, after a WRITE permission check on the driver name and
        // an audit entry.
        if (dataSourceDriver == null) {
            throw new IllegalArgumentException("dataSourceDriver cannot be null");
        }

        if (dataSourceDriver.getName() == null) {
            throw new IllegalArgumentException("dataSourceDriver name cannot be null");
        }
        
        String message = "Exception while updating DataSource driver: ";
        
        DataSourceDriver currentDataSourceDriver;
        
        // Auto-deployed drivers are found by autoDeployedName, checking deployed drivers before
        // storage; all other drivers are found by name.
        if(dataSourceDriver.isAutoDeployed()) {
            currentDataSourceDriver = getDriverByDeployedNameInternal(dataSourceDriver.getAutoDeployedName());
        } else {
            currentDataSourceDriver = loadDriverByName(dataSourceDriver.getName());
        }

        if (currentDataSourceDriver == null) {
            throw new DriverNotFoundException("A driver with name '"+dataSourceDriver.getName()+"' name cannot be found");
        }
            
        // The lookup goes by name, so a differing id means the submitted name belongs to another
        // driver: renaming id 3 to "oracle" while id 9 holds it fails here.
        if (!currentDataSourceDriver.getId().equals(dataSourceDriver.getId())) {
            throw new DataSourceConfigurationException("Driver names cannot be changed");
        }

        // Read-only is taken from the current driver, not from the submitted one, so a caller
        // cannot clear the flag through this call.
        if (currentDataSourceDriver.isReadOnly()) {
            throw new ReadOnlyException(message + " DataSource driver is read-only: " + dataSourceDriver.getName());
        }

        try {
            // unpublish the current driver from the runtime before storing the changes
                  
            dataSourceRuntimePublisher.unpublishDriver(currentDataSourceDriver.getName(), currentDataSourceDriver.getJdbcDriverClassName());
            
            // Only these fields are copied, so the read-only flag, the auto-deployed fields and
            // the stored-procedure class are kept from the current driver.
            currentDataSourceDriver.setId(dataSourceDriver.getId());
            currentDataSourceDriver.setName(dataSourceDriver.getName());
            currentDataSourceDriver.setJdbcDriverClassName(dataSourceDriver.getJdbcDriverClassName());        
            currentDataSourceDriver.setConnectionStringTemplate(dataSourceDriver.getConnectionStringTemplate());
            currentDataSourceDriver.setParameters(dataSourceDriver.getParameters());
            currentDataSourceDriver.setDriverURLs(dataSourceDriver.getDriverURLs());
            entityManager.persist(convert(currentDataSourceDriver));  
            
            // The submitted driver object is published, not the merged current driver.
            dataSourceRuntimePublisher.publishDriver(dataSourceDriver);
            
        } catch (Exception e) {
            throw new DataSourceConfigurationException(e);
        }
    }
    
    /**
     * Get all data source connections that reference the given driver name
     * @param name The driver name
     * @return All connections referencing that driver
     */
    @Override
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Jdbc Driver', 'READ')")
    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<DataSourceConnection> findConnectionsForDriver(String name) throws DataSourceConfigurationException {
    	// Selects the definitions whose type name equals the driver name and converts each one;
    	// unlike listConnections, a failed conversion ends the whole call.
    	List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType("Platform.JdbcDataSourceResourceConnectionFactory").stream().filter(
    			d -> name.equals(d.getResourceConnectionType().getName()))
    	.collect(Collectors.toList());
    	
        List<DataSourceConnection> connections = new ArrayList<DataSourceConnection>();

        for(ResourceConnectionDefinition definition : definitions) {
        	connections.add(convert(definition));
        }

        return connections;
    }
    
  
    /**
     * Stores the value without checking it; getMaxItems corrects values of zero or below when they
     * are read.
     */
    @ManagedAttribute(description = "Set the maximum number of datasource items returned")
    @PersistentAttribute
    @DistributedMethod
    public void setMaxItems(int maxItems) {
        log.debug("MaxItems set to "+maxItems);
        this.maxItems = maxItems;
    }
    
    @ManagedAttribute(description = "Get the maximum number of datasource items returned")
    @PersistentAttribute
    public int getMaxItems() {
        // A value of zero or below, such as 0 or -5, is reset to 2000 through the setter, so the
        // reset goes through the setter's annotations like any explicit set.
        if (this.maxItems <=0) {
            setMaxItems(2000);
        }
        return this.maxItems;
    }

    /**
     * Filters all JDBC definitions by name: no match returns null, one match is converted, and
     * more than one throws.
     */
    private DataSourceConnection loadConnectionByName(String name) throws DataSourceConfigurationException {

        if (name == null) throw new IllegalArgumentException("name cannot be null");

        try {
            List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType("Platform.JdbcDataSourceResourceConnectionFactory").stream().filter(
        			d -> name.equals(d.getName()))
        	.collect(Collectors.toList());
            
            DataSourceConnection connection = null;
            
            if (definitions.size() == 1) {
            	connection = convert(definitions.get(0));
                    
            	log.debug("Found connection [" + connection + "]");
            }
            else if (definitions.size() == 0) {
            	if (log.isDebugEnabled()) log.debug("No datasource connection returned");
            }
            else {
            	log.error("More than 1 datasource connection was returned");                
            	throw new DataSourceConfigurationException("More than 1 datasource connection was returned");
            }



            return connection;
        }
        catch(DataSourceConfigurationException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while loading DataSource connection by name: " + name + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Checks deployed drivers by name first and then queries storage on the name column; the null
     * check sits outside the try, so it surfaces as IllegalArgumentException.
     */
    private DataSourceDriver loadDriverByName(String name) throws DataSourceConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        if (this.deployedDrivers.containsKey(name)) {
            return this.deployedDrivers.get(name);
        }

        try {
            StatementBuilder builder = this.entityManager.createStatementBuilder();
            Select select = builder.select(PersistentDataSourceDriver.class).where(StatementBuilder.eq("name", name));
            Query<PersistentDataSourceDriver> query = this.entityManager.createQuery(select);
            List<PersistentDataSourceDriver> dataSourceDrivers = query.execute().asList();

            DataSourceDriver driver = null;

            if (dataSourceDrivers.size() == 1) {
                driver = convert(dataSourceDrivers.get(0));
                // A stored driver gets a class loader built from its URLs on every load.
                driver.setClassLoader(driver.urls());

                log.debug("Found driver [" + driver + "]");
            }
            else if (dataSourceDrivers.size() == 0) {
                if (log.isDebugEnabled()) log.debug("No datasource driver returned");
            }
            else {
                log.error("More than 1 datasource driver was returned");                
                throw new DataSourceConfigurationException("More than 1 datasource driver was returned");
            }

            return driver;
        }
        catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while loading DataSource driver by name: " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Same as loadDriverByName, except that storage is queried on the autoDeployedName column; the
     * map is still checked with the given value used as a driver name.
     */
    private DataSourceDriver loadDeployedDriverByName(String name) throws DataSourceConfigurationException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        if (this.deployedDrivers.containsKey(name)) {
            return this.deployedDrivers.get(name);
        }

        try {
            StatementBuilder builder = this.entityManager.createStatementBuilder();
            Select select = builder.select(PersistentDataSourceDriver.class).where(StatementBuilder.eq("autoDeployedName", name));
            Query<PersistentDataSourceDriver> query = this.entityManager.createQuery(select);
            List<PersistentDataSourceDriver> dataSourceDrivers = query.execute().asList();

            DataSourceDriver driver = null;

            if (dataSourceDrivers.size() == 1) {
                driver = convert(dataSourceDrivers.get(0));
                driver.setClassLoader(driver.urls());

                log.debug("Found driver ["+driver+"]");
            }
            else if (dataSourceDrivers.size() == 0) {
                log.debug("No deployed datasource driver returned");
            }
            else {
                log.error("More than 1 datasource driver was returned");                
                throw new DataSourceConfigurationException("More than 1 datasource driver was returned");
            }

            return driver;
        }
        catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while loading DataSource driver by name: " + name + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Joins the connection names with ", " after the fixed prefix; an empty list leaves the text
     * ending at the colon and space.
     */
    private DriverReferenceException createDriverReferenceException(String message, List<String> connections) {
        StringBuilder sb = new StringBuilder(message);
        sb.append(": DataSource driver is being used by the following connections: ");
        for (int i = 0; i < connections.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(connections.get(i));
        }

        return new DriverReferenceException(sb.toString());
    }

    /**
     * Reports a change when the class names differ or the URL collections differ as sets; URLs [a,
     * b] and [b, a] count as unchanged.
     */
    private boolean isClassLoaderChanged(DataSourceDriver fromDriver, DataSourceDriver toDriver) throws MalformedURLException {
        boolean changed = !fromDriver.getJdbcDriverClassName().equals(toDriver.getJdbcDriverClassName());
        if(!changed) {
            changed = !(fromDriver.urls().containsAll(toDriver.urls()) && toDriver.urls().containsAll(fromDriver.urls()));
        }

        return changed;
    }


    /**
     * Only the "port" option is checked: a missing key passes, "5432" passes, and both "" and
     * "54a" throw.
     */
    private void validateDataSource(Map<String, String> options) throws DataSourceConfigurationException {

    		String portOptionKeyName = "port";
        // If we have a "port" option, make sure the value is set and that it is not empty,
        // and that the value is numeric
    		if (options.containsKey(portOptionKeyName)) {
    			String portOptionValue = options.get(portOptionKeyName);
    			log.debug("Port Option Value: " + portOptionValue);
    			if (portOptionValue == null || portOptionValue.length() == 0) {
    				throw new DataSourceConfigurationException(
    						"The port number supplied is empty or of zero length. Please supply a number that contains only numeric values for the port setting.");
    			} else {
    				try {
    					Integer.valueOf(portOptionValue);
    				} catch (NumberFormatException nfe) {
    					throw new DataSourceConfigurationException(
    							"The port number supplied is not a valid numeric value that can be used to establish "
    									+ "a connection with the database. Please supply a number that contains only numeric "
    									+ "values for the port setting.");
    				}
    			}
    		}
    }
    
	/**
	 * The definition's type pairs the JDBC factory type with the driver's name; this pairing is
	 * how deleteDriver and findConnectionsForDriver match connections to a driver.
	 */
	private ResourceConnectionDefinition convert(DataSourceConnection dsconnection) throws DataSourceConfigurationException {
		if (dsconnection == null) return null;

		ResourceConnectionType type = new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory"
				, dsconnection.getDataSourceDriver().getName());
		
		return new ResourceConnectionDefinition(
												dsconnection.getId(),
												dsconnection.getName(), false, 
												type,
												dsconnection.getOptions());
	}
	
	/**
	 * Resolves the driver from the type's name through getDriverByName, then flattens the options
	 * into a name-to-value map, where a repeated option name keeps its last value.
	 */
	private DataSourceConnection convert(ResourceConnectionDefinition connection) throws DataSourceConfigurationException {
		if (connection == null) return null;
	
		DataSourceDriver driver = getDriverByName(connection.getResourceConnectionType().getName());
		
		DataSourceConnection dsconnection = new DataSourceConnection(connection.getId(), connection.getName(), driver);
		
	    Map<String, String> options = new HashMap<String, String>();
	    connection.getOptions().forEach(o -> {
	    			options.put(o.getName(), o.getValue());
	    				} );

	    dsconnection.setOptions(options);

		return dsconnection;
	}

	/**
	 * The parameter and URL lists are copied into new ArrayLists, so later changes to the returned
	 * driver do not reach the persistent object.
	 */
	private DataSourceDriver convert(PersistentDataSourceDriver persistentDriver) {
		if (persistentDriver == null) return null;
		
		DataSourceDriver driver = new DataSourceDriver(persistentDriver.getId(),
									persistentDriver.getName(),
									persistentDriver.getJdbcDriverClassName(),
									persistentDriver.getConnectionStringTemplate(),
									persistentDriver.isReadOnly(),
									new ArrayList(persistentDriver.getParameters()));
		
		driver.setDriverURLs(new ArrayList<>(persistentDriver.getDriverURLs()));
		driver.setStoredProcedureClassName(persistentDriver.getStoredProcedureClassName());
		driver.setAutoDeployed(persistentDriver.isAutoDeployed());
		driver.setAutoDeployedName(persistentDriver.getAutoDeployedName());
		return driver;
	}

    /**
     * The inverse of the conversion above, with the auto-deployed fields carried over in the
     * constructor and the lists copied as well.
     */
    private PersistentDataSourceDriver convert(DataSourceDriver driver) {
		if (driver == null) return null;
		
		PersistentDataSourceDriver persistentDriver = new PersistentDataSourceDriver(driver.getId(),
													driver.getName(),
													driver.getAutoDeployedName(),
													driver.getJdbcDriverClassName(),
													driver.getConnectionStringTemplate(),
													driver.isReadOnly(),
													driver.isAutoDeployed(),
													new ArrayList(driver.getParameters()));
		
		persistentDriver.setDriverURLs(new ArrayList<>(driver.getDriverURLs()));
		persistentDriver.setStoredProcedureClassName(driver.getStoredProcedureClassName());

		return persistentDriver;
	}

	/**
	 * The definition type this listener handles; it is the same string used when definitions are
	 * built and listed.
	 */
	public String getType() {
		return "Platform.JdbcDataSourceResourceConnectionFactory";
	}

	/**
	 * Listener callback: converts the definition, resolving its driver, and asks the runtime
	 * publisher to remove the connection; any failure is wrapped.
	 */
	public void removeConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException {
		try {
            this.dataSourceRuntimePublisher.removeConnection(convert(definition));
		} catch (Exception e) {
			throw new ResourceConnectionRuntimeException(e);
		}
		
	}
	
	/**
	 * Listener callback for a changed definition: converts it and passes it to the runtime
	 * publisher's removeConnection, with failures wrapped as in removeConnection.
	 */
	public void updateConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException {
        try {
            this.dataSourceRuntimePublisher.removeConnection(convert(definition));
		} catch (Exception e) {
			throw new ResourceConnectionRuntimeException(e);
		}
	}

	/**
	 * Listener callback for a removed connection type; it takes no action.
	 */
	public void removeConnectionType(ResourceConnectionType type) throws ResourceConnectionRuntimeException {
	}
	

}
