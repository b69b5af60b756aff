/*
 * Keeps service configurations in the entity store, keyed by service name, and sends every change
 * out through the runtime publisher. Each write path first reads the stored entity with
 * performGet. It then detaches the metadata persister links for the old state, writes the entity,
 * reattaches the links for the new state, and only then publishes, all inside one transaction.
 * When a write fails, the code reads the entity again to tell a change made by another instance
 * apart from a real error. Access is checked per service name against the 'Platform.Service' ACL
 * type, which start registers together with the entity type.
 */
package com.pb.spectrum.platform.server.config.core.service.impl;

import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ServiceConfigurationManager is responsible for persisting ServiceConfigurations 
 * to a persistent storage (database) and publishing them when added, updated, 
 * or removed.
 */
@ManagedResource(
        objectName="com.pb.spectrum.platform.config:manager=ServiceConfigurationManager",
        description="Service Configuration Manager"
)
public class ServiceConfigurationManagerImpl implements ServiceConfigurationManager {
    /**
     * The logger is keyed to the interface rather than to this class, so its output appears under
     * the interface's name.
     */
    private static final Log log = LogFactory.getLog(ServiceConfigurationManager.class);
    
    /**
     * Store for ServiceConfiguration entities; find, persist and remove all use the service name
     * as the key.
     */
    private EntityManager entityManager;
    /**
     * Receives serviceUpdated after each successful add, update or routing change, and
     * serviceRemoved after a removal.
     */
    private ServiceRuntimePublisher serviceRuntimePublisher;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Source of the metadata persisters that mirror each service; see addPersisterLinks and
     * removePersisterLinks.
     */
    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;
    
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setServiceRuntimePublisher(ServiceRuntimePublisher svcPublisher) {
        this.serviceRuntimePublisher = svcPublisher;
    }
    
    public void setAclConfigurationManager(AclConfigurationManager configMgr) { 
        this.aclConfigurationManager = configMgr; 
    }

    public void setPlatformMetadataConfigurationManager(PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    /**
     * Start the Service Manager, registering the service entity and its ACL type
     */
    public void start() {
        // Registers ServiceConfiguration with the entity manager that every perform helper and
        // query below goes through.
        entityManager.registerEntity(ServiceConfiguration.class);
        
        // Declares the ACL type that every hasPermission check in this class names.
        aclConfigurationManager.registerType("Platform.Service", 35, true);
    }
    
    @PreAuthorize("hasPermission(#serviceName, 'Platform.Service', 'READ')")
    public ServiceConfiguration getService(String serviceName) throws ServiceNotFoundConfigurationException {
        if (log.isTraceEnabled()) {
            log.trace("Getting service " + serviceName);
        }
        // performGet returns null for a missing service, and that null is turned into the
        // not-found exception here, so callers never receive null.
        ServiceConfiguration service = performGet(serviceName);
        if (service == null) {
            throw new ServiceNotFoundConfigurationException("Service does not exist: " + serviceName);
        }
        if (log.isTraceEnabled()) {
            log.trace("Returning service " + service);
        }      
        return service;
    }
    
    @ManagedOperation(
            description="Get all deployed services"
    )
    @PostFilter("hasPermission(filterObject.name, 'Platform.Service', 'READ')")
    public Collection<ServiceConfiguration> listServices() {
        // Selects every stored service with no condition; the PostFilter then drops each entry
        // whose name the caller lacks READ on, so the returned list can be shorter than the store.
        Select select = entityManager.createStatementBuilder().select(ServiceConfiguration.class);
        Query<ServiceConfiguration> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    @PostFilter("hasPermission(filterObject.name, 'Platform.Service', 'READ')")
    public Collection<ServiceConfiguration> getServices(String serverId) {
        // Selects only services whose serverId equals the argument; the same READ post-filter
        // applies afterwards.
        Select select = entityManager.createStatementBuilder().select(ServiceConfiguration.class).where(StatementBuilder.eq("serverId", serverId));
        Query<ServiceConfiguration> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
    
    @Transactional
    public void updateService(ServiceConfiguration service) throws ServiceConfigurationException {
        // Unlike addOrUpdateService, this path requires the service to exist and does not compare
        // it with the stored one, so an identical update still rewrites and republishes it.
        ServiceConfiguration currentService = performGet(service.getName());
        if (currentService != null) {
            // Links are removed for the old state before the stored entity is overwritten, because
            // the old values are gone after the overwrite.
            removePersisterLinks(currentService);
            ServiceConfiguration updatedService = updateService(service, currentService);
            // A null result means the retry found equal values already stored, so nothing is
            // relinked or published.
            if (updatedService != null) {
                addPersisterLinks(updatedService);
                serviceRuntimePublisher.serviceUpdated(updatedService);
            }
        } else {
            // A missing name is reported as IllegalArgumentException, not as a
            // ServiceConfigurationException.
            throw new IllegalArgumentException("No service found with name: " + service.getName());
        }
    }
    
    @Transactional
    public void addOrUpdateService(ServiceConfiguration service) throws ServiceConfigurationException {
        // Any failure in this block, including failures from the persisters and the publisher, is
        // logged at info level and wrapped in ServiceConfigurationException.
        try {
            ServiceConfiguration currentService = performGet(service.getName());
            ServiceConfiguration updatedService = null;
            // When the stored service equals the incoming one, updatedService stays null, so
            // resubmitting the same configuration unlinks, writes and publishes nothing.
            if (currentService != null) {
                // service exists, need to update
                if (!currentService.equals(service)) {
                    removePersisterLinks(currentService);
                    updatedService = updateService(service, currentService);
                }
            } else {
                // service doesn't exist, just add
                addService(service);
                // The incoming object is published even when addService found that another
                // instance had already inserted a service under this name.
                updatedService = service;
            }
        
            if (updatedService != null) {
                addPersisterLinks(updatedService);
                serviceRuntimePublisher.serviceUpdated(updatedService);          
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new ServiceConfigurationException(e);
        }
    }

    @SystemMethod
    private void addPersisterLinks(ServiceConfiguration updatedService) {
        // Every persister registered for ServiceConfiguration under the '*' pattern receives the
        // new state; a null collection means there are none to call.
        Collection<MetadataPersister<ServiceConfiguration>> persisters =                 platformMetadataConfigurationManager.getMetadataPersisters(ServiceConfiguration.class, "*");
        if (persisters != null) {
            for (MetadataPersister persister : persisters) {
                persister.persist(updatedService);
            }
        }        
    }

    @SystemMethod
    private void removePersisterLinks(ServiceConfiguration currentService) {
        // Counterpart of addPersisterLinks: each persister is told to drop the given state, and
        // every caller runs this before the entity is overwritten.
        Collection<MetadataPersister<ServiceConfiguration>> persisters =                 platformMetadataConfigurationManager.getMetadataPersisters(ServiceConfiguration.class, "*");
        if (persisters != null) {
            for (MetadataPersister persister : persisters) {
                persister.remove(currentService);
            }
        }
    }

    
    private void addService(ServiceConfiguration service) throws ServiceConfigurationException {
        ServiceConfiguration addedService;
        try {
            // If the insert throws, a second read decides the outcome: a service present under the
            // same name counts as success, otherwise the original error is wrapped.
            performAdd(service);
            addedService = service;
        } catch (Exception e) {
            log.error(e);
            addedService = performGet(service.getName());
            if (addedService == null) {
                throw new ServiceConfigurationException(e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Adding service " + addedService);                  
        }        
    }

    @PreAuthorize("hasPermission(#currentService.name, 'Platform.Service', 'WRITE')")
    private ServiceConfiguration updateService(ServiceConfiguration newService, ServiceConfiguration currentService) {
        if (log.isDebugEnabled()) {
            log.debug("Updating service " + currentService);                  
        }        
        // The stored entity is changed in place, with attributes and serverId copied from
        // newService, so the object written keeps the stored identity.
        currentService.overwriteAttributes(newService);
        currentService.setServerId(newService.getServerId());      
        ServiceConfiguration updatedService = null;
        try {
            performUpdate(currentService);
            updatedService = currentService;
        } catch (Exception e) {
            // After a failed write the service is read again: if it is gone the error is rethrown;
            // if it is present but different, these values are copied onto it and written again;
            // if it is present and equal, null is returned.
            ServiceConfiguration existingService = performGet(newService.getName());
            if (existingService == null) {
                throw e;
            }
            if (!existingService.equals(currentService)) {
                existingService.overwriteAttributes(currentService);
                existingService.setServerId(currentService.getServerId());
                performUpdate(existingService);
                updatedService = existingService;
            }
        }
        // Null only when the retry found the stored service already equal to the intended values.
        return updatedService;
    }

    @Transactional
    @PreAuthorize("hasPermission(#serviceName, 'Platform.Service', 'WRITE')")
    public void updateRouting(String serviceName, String serverId) throws ServiceConfigurationException {
        try {
            ServiceConfiguration service = performGet(serviceName);
            // Only serverId changes here; an unknown name is silently ignored and nothing is
            // published.
            if (service != null) {
                removePersisterLinks(service);
                service.setServerId(serverId);
                performUpdate(service);
                addPersisterLinks(service);
                serviceRuntimePublisher.serviceUpdated(service);
            }
        } catch (RuntimeException e) {
            // Runtime failures from the store, the persisters or the publisher surface as
            // ServiceConfigurationException.
            throw new ServiceConfigurationException(e);
        }
    }

    
    @Transactional
    public void removeService(String serviceName) throws ServiceConfigurationException {
        // A null name removes and publishes nothing.
        if (serviceName != null) {       
            // Find the Service Configuration in the Service Config DB        
            ServiceConfiguration svc = performGet(serviceName);
            if (svc != null) {
                // Remove this Service Configuration from the Service Config DB                                
                boolean removedByThisInstance = performRemove(svc);
                if (!removedByThisInstance) {
                    // Service was deleted by another instance so no need to publish the removal.
                    return;
                }
            } else {      
                // Create new Service Configuration based on the Service's Name. No other Configuration attributes were
                // found
                svc = new ServiceConfiguration();
                // Even without a stored entry, the removal is published with a stub that carries
                // only the name, so the removal is still announced for that name.
                svc.setName(serviceName);
            }
           
            // Publish that this Service Configuration was removed.
            try {
                serviceRuntimePublisher.serviceRemoved(svc);
            } catch (ServiceRuntimeException e) {
                throw new ServiceConfigurationException(e);
            }
    
        }    
    }
    
    // Operations on the persisted ServiceConfigurations
    
    private void performAdd(ServiceConfiguration service) {
        if (log.isTraceEnabled()) {
            log.trace("addPersistedService:" + service.getName());
        }  
        // Inserts go through persist; performUpdate makes the same call, so whether a write
        // inserts or overwrites is left to the entity manager.
        entityManager.persist(service);
        if (log.isTraceEnabled()) {
            log.trace("Service "  +service.getName() + " added.");
        }
    }

    private void performUpdate(ServiceConfiguration service) {
        if (log.isTraceEnabled()) {
            log.trace("updatePersistedService:" + service.getName());
        }  
        entityManager.persist(service);
        if (log.isTraceEnabled()) {
            log.trace("Service "  +service.getName() + " updated.");
        }
    }

    
    private boolean performRemove(ServiceConfiguration service) throws ServiceConfigurationException {
        if (service != null) {       
            try {
                // Removal is by entity class and name key.
                entityManager.remove(ServiceConfiguration.class, service.getName());
            } catch (PersistenceException e) {
                // On a persistence error, check whether the entry still exists: if it does, the
                // failure is real and is rethrown; if it is gone, another instance deleted it,
                // which is reported as false.
                ServiceConfiguration removedService = entityManager.find(ServiceConfiguration.class, service.getName());
                if (removedService != null) {
                    throw e;
                } else {
                    // Service was deleted by another instance
                    return false;
                }
            } catch (RuntimeException e) {
                // Other unchecked exceptions pass through unchanged; only checked ones are
                // wrapped.
                throw e;            
            } catch (Exception e) {
                throw new ServiceConfigurationException(e);
            }
            
            return true;
        } else {
            // A null service counts as not removed.
            return false;
        }
    }    
    
    
    private ServiceConfiguration performGet(String name) {
        if (log.isTraceEnabled()) {
            log.trace("findServiceByName:" + name);
        }
        // Lookup by primary key; every caller treats a null result as no such service.
        return entityManager.find(ServiceConfiguration.class, name);
    }    
}
