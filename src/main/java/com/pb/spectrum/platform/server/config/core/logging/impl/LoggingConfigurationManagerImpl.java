/*
 * Stores logging configurations (a log name with a level) through the entity manager. Each change
 * is also pushed to the local LogManager and to the runtime publisher. start() depends on the
 * three setters having run: it registers the entity type and the ACL type, then applies every
 * stored level locally without publishing it. Add, update and remove each persist first, then
 * apply locally, then publish. A failed publish is rethrown after the local level has already
 * changed. Read methods need READ permission and write methods need WRITE permission on
 * 'Platform.Logging'.
 */
package com.pb.spectrum.platform.server.config.core.logging.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.logging.LogManager;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationNotFoundException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimePublisher;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * The LoggingConfigurationManagerImpl is the implementation of the
 * LoggingConfigurationManager interface. It persists LoggingConfigurations
 * and provides the following functionality:
 * <ul>
 * <li>Logging Configuration management</li>
 * </ul>
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=LoggingConfigurationManager", description = "Logging Configuration Manager")
@PersistentManager(persistName = "LoggingConfigurationManager")
public class LoggingConfigurationManagerImpl
    implements LoggingConfigurationManager {

    /** Logger */
    private static final Log log =
        LogFactory.getLog(LoggingConfigurationManager.class);

    /**
     * Fixed value returned by getEventLogPath. It is not read from configuration.
     */
    private static final String EVENT_LOG_PATH = "managers/PlatformConfiguration/log";

    /**
     * The entity manager object
     */
    private EntityManager entityManager;
    /**
     * Set through its setter; start() uses it to register the 'Platform.Logging' type.
     */
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Receives every add, update and remove after the local level has been applied.
     */
    private LoggingRuntimePublisher loggingRuntimePublisher;
    
    /**
     * This instance owns its LogManager. All level changes in this class go through it.
     */
    private LogManager logManager = new LogManager();
    
    /**
     * Only stored and returned here. Its persistence comes from the PersistentAttribute
     * annotations on the getter and setter.
     */
    private boolean logLastRecordReadOnError = false;

    /**
     * @param entityManager
     *            the entity manager
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * @param configMgr the acl configuration manager
     */
    public void setAclConfigurationManager(
        AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    /**
     * @param runtimePublisher the server log configuration publisher
     */
    public void setLoggingRuntimePublisher(
        LoggingRuntimePublisher runtimePublisher) {
        this.loggingRuntimePublisher = runtimePublisher;
    }
    
    @SystemMethod
    public void start() {
        entityManager.registerEntity(LoggingConfiguration.class);
        aclConfigurationManager.registerType("Platform.Logging", 3, true);
        // Brings the local log levels back from stored configurations at startup. Nothing is
        // published to the runtime here.
        applyLoggingConfigurations();
    }
    
    @ManagedAttribute(
        description = "Log the last read record when exception occurs in stage",
        defaultValue = "false",
        persistPolicy = "OnUpdate")
    @PersistentAttribute
    public boolean getLogLastRecordReadOnError() {
        return logLastRecordReadOnError;
    }
   
    @ManagedAttribute(
        description = "Log the last read record when exception occurs in stage")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    public void setLogLastRecordReadOnError(boolean logLastRecord) {
        logLastRecordReadOnError = logLastRecord;
    }

    @Transactional
    private void applyLoggingConfigurations() {
        for (LoggingConfiguration config : listLoggingConfigurations()) {
            applyLoggingConfiguration(config);
        }
    }
    
    @ManagedOperation
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public Collection<LoggingConfiguration> listLoggingConfigurations() {
        StatementBuilder statementBuilder = entityManager.createStatementBuilder();
        // Results come back sorted by label.
        Select select=statementBuilder.select(LoggingConfiguration.class).orderBy("label");
        Query<LoggingConfiguration> query=entityManager.createQuery(select);
        return query.execute().asList();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager
     *      #getLoggingConfiguration
     *      (java.lang.String)
     */
    @Override
    @ManagedOperation(description = "Get a logging configuration by name")
    @ManagedOperationParameter(name = "logName", description = "LoggingConfiguration name")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public LoggingConfiguration getLoggingConfiguration(String logName) {
        if (log.isTraceEnabled()) {
            log.trace("Getting logging configuration " + logName);
        }

        // Callers in this class treat a null result from performGet as "no configuration with this
        // name".
        LoggingConfiguration config = performGet(logName);
        
        if (log.isTraceEnabled()) {
            log.trace("Returning logging configuration" + config);
        }
        return config;
    }

    @ManagedOperation
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    @Transactional
    public void addLoggingConfiguration(
        String  label, String  logName) throws LoggingConfigurationException{

        // If the name already exists the call does nothing, so the label passed in is not applied
        // to the existing configuration.
        LoggingConfiguration existingConfig = performGet(logName);
        if (existingConfig == null) {
            try {
                // New configurations always start at level "DEFAULT".
                LoggingConfiguration newConfig = new LoggingConfiguration(logName, label, "DEFAULT");
                
                performAdd(newConfig);
                applyLoggingConfiguration(newConfig);
                try {
                    loggingRuntimePublisher.changeLoggingConfiguration(newConfig);
                } catch (LoggingRuntimeException | RuntimeException e) {
                    throw new LoggingConfigurationException(e);
                }
            } catch (LoggingConfigurationException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure counts as success if a configuration with this name exists
                // afterwards. It becomes an exception only when the name is still absent.
                existingConfig = performGet(logName);
                if (existingConfig == null) {
                    throw new LoggingConfigurationException(e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager
     *      #updateLoggingConfiguration(com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration)
     */    
    @Override
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    @Transactional
    public void updateLoggingConfiguration(
        LoggingConfiguration config) throws LoggingConfigurationException{
        
        LoggingConfiguration existingConfig = performGet(config.getLogName());
        if (existingConfig == null) {
            throw new LoggingConfigurationNotFoundException(
                "No LoggingConfiguration exists for name: "
                    + config.getLogName());
        }
        
        // Only the level is compared. A call that changes only the label returns here and saves
        // nothing.
        if (existingConfig.getLevel().equals(config.getLevel())) {
            return;
        }
        
        performUpdate(config);
        applyLoggingConfiguration(config);
        try {
            // Only LoggingRuntimeException is wrapped here. A RuntimeException from the publisher
            // propagates as-is, unlike in addLoggingConfiguration.
            loggingRuntimePublisher.changeLoggingConfiguration(config);
        } catch (LoggingRuntimeException e) {
            throw new LoggingConfigurationException(e);
        }
    }


    @ManagedOperation
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    @Transactional
    public void removeLoggingConfiguration(String logName) throws LoggingConfigurationException{

        LoggingConfiguration existingConfig = performGet(logName);
        if (existingConfig != null) {
            performRemove(existingConfig);
            // After the row is deleted, the level is set to null on the in-memory object. That
            // null level is what gets applied locally and published for this name.
            existingConfig.setLevel(null);
            applyLoggingConfiguration(existingConfig);
            try {
                loggingRuntimePublisher.changeLoggingConfiguration(existingConfig);
            } catch (LoggingRuntimeException e) {
                throw new LoggingConfigurationException(e);
            }
        } else {
            // Removing a name that does not exist is a no-op apart from this debug message.
            if (log.isDebugEnabled()) {
                log.debug("Attempt to remove non-existing logging configuration of name: "
                    + logName);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager#getEventLogPath()
     */    
    @Override
    @ManagedAttribute(description = "Get path to server event log")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public String getEventLogPath() {
        return EVENT_LOG_PATH;
    }

    /**
     * If persist throws but the configuration can then be found by name, the add is treated as
     * done. Otherwise the original exception is rethrown.
     */
    private void performAdd(LoggingConfiguration config) {
        try {
            entityManager.persist(config);
            if (log.isDebugEnabled()) {
                log.debug("Added " + config);
            }
        } catch (RuntimeException e) {
            LoggingConfiguration addedConfig = performGet(config.getLogName());
            if (addedConfig != null) {
                return;
            }
            throw e;
        }
    }
    
    /**
     * Uses persist for an existing entity too. Unlike performAdd, a failure here is not checked
     * against the stored state.
     */
    private void performUpdate(LoggingConfiguration config) {
        entityManager.persist(config);
        if (log.isDebugEnabled()) {
            log.debug("Updated " + config);
        }
    }
    
    /**
     * The opposite of performAdd: a failed delete is ignored if the configuration is already gone.
     * If it still exists, the error is wrapped in PersistenceException.
     */
    private void performRemove(LoggingConfiguration config) {
        try {
            entityManager.remove(LoggingConfiguration.class, config.getLogName());
            if (log.isDebugEnabled()) {
                log.debug("Removed " + config);
            }
        } catch (Exception e) {
            LoggingConfiguration removedConfig = performGet(config.getLogName());
            if (removedConfig == null) {
                return;
            }
            throw new PersistenceException(e);
        }
    }
    
    private void applyLoggingConfiguration(LoggingConfiguration config) {
        // Passes the name and level straight to LogManager, including the null level used on
        // removal.
        logManager.setLogLevel(config.getLogName(), config.getLevel());
    }

    private LoggingConfiguration performGet(String logName) {
        return entityManager.find(LoggingConfiguration.class, logName);
    }
    
}
