/*
 * Manages product resource configurations addressed by product, module and resource name. Create,
 * update, delete and get each check an ACL permission on the type "DB Resource." plus the module
 * label before touching the store, and the three writes also publish a runtime event.
 * Configurations are converted to and from the store's instances on every read and write. Module
 * labels come from the registrations that registerResourceManager builds, and that method also
 * registers each module with the store and as an ACL type. A failed create or update is undone by
 * deleting the resource, and update also re-creates the previous configuration. Resources reported
 * by remote servers are kept in memory as descriptors keyed by "product:module" and merged with
 * local ones when descriptors are listed.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.g1.dcg.server.security.RoleConstants;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEventType;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistrations;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registration and remote-descriptor methods are synchronized on this instance, but create,
 * update, delete and the list and get methods are not.
 */
public class ProductResourceConfigurationManagerImpl implements ProductResourceConfigurationManager,
        RoleConstants {

    private static final Log log = LogFactory.getLog(ProductResourceConfigurationManager.class);

    /**
     * Server id given to descriptors of resources held by this instance, so
     * listProductResourceDescriptors can put them next to the descriptors that carry remote server
     * ids.
     */
    public static final String LOCAL_SERVER = "1";

    private ProductResourceRuntimePublisher productResourceRuntimePublisher;

    private ProductResourceConfigurationStore store;

    private AclConfigurationManager aclConfigurationManager;

    private ExpirationConfigurationManager expirationConfigurationManager;

    private AclSecurityHelper aclSecurityHelper;

    /**
     * Source of the module labels used to build every ACL type name; it is changed only inside the
     * synchronized register and unregister methods.
     */
    private ProductResourceManagerRegistrations productResourceManagerRegistrations = new ProductResourceManagerRegistrations();

    /**
     * Remote descriptors grouped under createKey(product, module). The synchronized map guards
     * single calls, while the read-modify-write sequences run inside synchronized methods.
     */
    private Map<String, Set<ProductResourceDescriptor>> productResourceDescriptors = Collections.synchronizedMap(new HashMap<String, Set<ProductResourceDescriptor>>());

    /**
     * Used only by delete, which removes the resource's expiration configuration as its last step.
     */
    public void setExpirationConfigurationManager(ExpirationConfigurationManager expirationConfigurationManager) {
        this.expirationConfigurationManager = expirationConfigurationManager;
    }

    /**
     * set the publisher that receives resource create/update/delete events
     *
     * @param runtimePublisher the runtime publisher
     */
    public void setProductResourceRuntimePublisher(ProductResourceRuntimePublisher runtimePublisher) {
        this.productResourceRuntimePublisher = runtimePublisher;
    }

    /**
     * set the store holding the product resource configurations
     */
    public void setProductResourceConfigurationStore(ProductResourceConfigurationStore store) {
        this.store = store;
    }

    /**
     * set the ACL configuration manager used for permission checks and ACE maintenance
     *
     * @param mgr the ACL configuration manager
     */
    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        aclConfigurationManager = mgr;
    }

    /**
     * Filters the list results; the single-resource operations check permissions through
     * aclConfigurationManager instead.
     */
    public void setAclSecurityHelper(AclSecurityHelper helper) {
        aclSecurityHelper = helper;
    }

    public void start() throws Exception {
    }

    /**
     * Drops only the remote descriptors; registrations and stored resources stay as they are.
     */
    public void stop() {
        productResourceDescriptors.clear();
    }

    @Override
    public ProductResourceManagerRegistrations getProductResourceManagerRegistrations() {
        return productResourceManagerRegistrations;
    }

    /**
     * Does nothing when a resource with the same id already exists, so it never overwrites and
     * never reports a duplicate. A new resource needs CREATE permission, then the CREATE event is
     * published, the instance is stored and its ACE is added, in that order.
     */
    public void create(ProductResourceConfiguration resourceConfiguration) throws ProductResourceConfigurationException {
        ProductResourceIdentifier id = resourceConfiguration.getId();

        try {
            // check to see if required fields have been set...this will throw an exception
            checkConfiguration(resourceConfiguration);

            // convert returns null for a null instance, so a missing resource shows up here as
            // null.
            ProductResourceConfiguration currentConfiguration = convert(store.get(id
                    .getProduct(), id.getModule(), id.getName()));
            if (currentConfiguration == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration " + resourceConfiguration);
                }
                // For a module whose label is "Geo" the ACL type checked below becomes "DB
                // Resource.Geo"; the ACE added after the store write uses the same type.
                String displayName = productResourceManagerRegistrations.getModuleLabel(id.getProduct(),
                        id.getModule());
                if (!aclConfigurationManager.hasPermission(id.getName(), "DB Resource." +
                                displayName,
                        SpectrumPermission.CREATE.getMask())) {
                    throw new AccessDeniedException("Not authorized to create resource");
                }
                // Listeners get the CREATE event before the store write, so if the write fails the
                // rollback delete in the catch block is what publishes the matching DELETE.
                productResourceRuntimePublisher
                        .handleEvent(new ProductResourceEvent(ProductResourceEventType.CREATE,
                                resourceConfiguration));

                store.create(convert(resourceConfiguration));
                aclConfigurationManager.createAce("DB Resource." + displayName, id.getName());
            }
        } catch (AccessDeniedException e) {
            // Rethrown as is, so a denied create never reaches the rollback delete below.
            throw e;
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Error creating DB Resource", e);
            }
            // Taken before the rollback runs, so the final message reports the create failure and
            // not anything raised while undoing it.
            Throwable rootCause = ThrowableUtil.getRootCause(e);
            try {
                // Rollback goes through delete and so needs DELETE permission. If the id itself is
                // invalid, for example its module is null, checkId fails here too and the caller
                // gets the "Error deleting" exception instead of the create error.
                delete(resourceConfiguration.getId());
            } catch (Throwable e2) {
                if (log.isDebugEnabled()) {
                    log.debug("Error deleting DB Resource due to error", e2);
                }
                Throwable rootDeleteCause = ThrowableUtil.getRootCause(e2);
                // When the rollback fails, its root cause is reported and the original failure is
                // kept only in the debug log.
                throw new ProductResourceConfigurationException(rootDeleteCause,
                        "Error deleting DB Resource " + resourceConfiguration.getId() + " due to " +
                                "error");
            }
            throw new ProductResourceConfigurationException(rootCause, "Error creating DB " +
                    "Resource" + " [" + rootCause.getMessage() + "]");
        }

    }


    /**
     * Each module is registered in the store and as an ACL type first, and only then merged into
     * the in-memory registrations. A store failure is wrapped in a RuntimeException and stops the
     * loop, so earlier modules stay registered in the store and ACL while the registrations are
     * left unchanged. A product seen before gets the new modules added to its existing entry; an
     * unknown product is added whole.
     */
    public synchronized void registerResourceManager(
            ProductResourceManagerRegistration productResourceManagerRegistration) {
        String productName = productResourceManagerRegistration.getName();
        String productLabel = productResourceManagerRegistration.getLabel();
        productResourceManagerRegistration.getModules().forEach(m -> {
            try {
                store.register(productName, productLabel, m.getName(), m.getLabel());
                // The module's ACL type, which the DB resource permission checks below refer to.
                aclConfigurationManager.registerType("DB Resource." + m.getLabel(), 47, false);
            } catch (ProductResourceConfigurationException e) {
                throw new RuntimeException(e);
            }
        });
        ProductResourceManagerRegistration product = productResourceManagerRegistrations
                .getProductResourceManager(productName);
        if (product == null) {
            productResourceManagerRegistrations
                    .addProductResourceManager(productResourceManagerRegistration);
        } else {
            productResourceManagerRegistration.getModules().forEach(product::addModule);
        }
    }

    /**
     * Touches only the in-memory registrations; the store rows and ACL types are kept. An unknown
     * product is ignored, and a product whose last module is removed is dropped entirely.
     */
    public synchronized void unregisterResourceManager(String product, String module) {
        ProductResourceManagerRegistration productResourceManagerRegistration = productResourceManagerRegistrations
                .getProductResourceManager(product);
        if (productResourceManagerRegistration != null) {
            productResourceManagerRegistration.removeModule(module);
            if (productResourceManagerRegistration.getModules().size() == 0) {
                productResourceManagerRegistrations.removeProductResourceManager(product);
            }
        }
    }

    @Override
    public void update(ProductResourceConfiguration resourceConfiguration)
            throws ProductResourceConfigurationException {
        ProductResourceIdentifier id = resourceConfiguration.getId();
        // The current configuration is read before the try block so it is still available to
        // restore if the update fails; it is null when the resource does not exist yet.
        ProductResourceConfiguration currentConfiguration = convert(store.get(id
                .getProduct(), id.getModule(), id.getName()));
        try {
            // check to see if required fields have been set...this will throw an exception
            checkConfiguration(resourceConfiguration);

            if (log.isDebugEnabled()) {
                log.debug("Updating configuration " + resourceConfiguration);
            }

            String displayName = productResourceManagerRegistrations.getModuleLabel(id.getProduct(),
                    id.getModule());
            // Needs WRITE permission; a denial is rethrown below without any rollback.
            if (!aclConfigurationManager.hasPermission(id.getName(), "DB Resource." +
                            displayName,
                    SpectrumPermission.WRITE.getMask())) {
                throw new AccessDeniedException("Not authorized to update resource");
            }
            // As in create, the event is published before the store write.
            productResourceRuntimePublisher
                    .handleEvent(new ProductResourceEvent(ProductResourceEventType.UPDATE,
                            resourceConfiguration));
            store.update(convert(resourceConfiguration));
        } catch (AccessDeniedException e) {
            throw e;
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Error updating DB Resource", e);
            }
            Throwable rootCause = ThrowableUtil.getRootCause(e);
            try {
                // Restore runs as delete followed by create, so it needs DELETE and CREATE
                // permission and publishes DELETE and CREATE events. When there was no earlier
                // configuration the resource is only deleted.
                delete(id);
                if (currentConfiguration != null) {
                    create(currentConfiguration);
                }
            } catch (Throwable e2) {
                if (log.isDebugEnabled()) {
                    log.debug("Error replacing DB Resource due to error", e2);
                }
                rootCause = ThrowableUtil.getRootCause(e2);
                // This delete sits outside any try block, so if it fails its own exception leaves
                // the method in place of the replacement error below.
                delete(id);
                throw new ProductResourceConfigurationException(rootCause, "Error replacing DB " +
                        "Resource due to error");
            }
            throw new ProductResourceConfigurationException(rootCause, "Error updating DB " +
                    "Resource");
        }
    }

    public Collection<ProductResourceConfiguration> listAllProductResourceConfigurations() throws ProductResourceConfigurationException {
        // Unfiltered: no permission check is applied to this list.
        return store.listAll().stream().map(c -> convert(c)).collect(Collectors.toList());
    }

    /**
     * Keeps a configuration when the caller holds any one of READ, WRITE, DELETE or EXECUTE on it.
     * The non-short-circuit |= makes all four checks run every time. An entry whose label lookup
     * or check throws ProductResourceConfigurationException is skipped and logged, while a failure
     * of listAll itself propagates.
     */
    public Collection<ProductResourceConfiguration> listProductResourceConfigurations() throws ProductResourceConfigurationException {
        Collection<ProductResourceConfiguration> configs = new ArrayList();
        for (ProductResourceConfiguration config : listAllProductResourceConfigurations()) {
            try {
                String type = "DB Resource." + productResourceManagerRegistrations.getModuleLabel(config.getId().getProduct(),
                    config.getId().getModule());
                boolean hasPermission = aclSecurityHelper.hasPermission(config.getId().getName(), type, ProductSecurityPermission.READ);
                hasPermission |= aclSecurityHelper.hasPermission(config.getId().getName(), type, ProductSecurityPermission.WRITE);
                hasPermission |= aclSecurityHelper.hasPermission(config.getId().getName(), type, ProductSecurityPermission.DELETE);
                hasPermission |= aclSecurityHelper.hasPermission(config.getId().getName(), type, ProductSecurityPermission.EXECUTE);

                if (hasPermission) {
                    configs.add(config);
                }
            } catch (ProductResourceConfigurationException e) {
                log.debug("Problem loading resource manager for: " + config);
            }
        }

        return configs;
    }

    /**
     * Both parameters are bound from message headers named "product" and "module". The stored
     * instances are converted into a new list, which is passed to
     * aclSecurityHelper.filterCollection along with the same four permissions and a function
     * mapping each entry to its resource name (null for a null entry); that same list is then
     * returned.
     */
    public Collection<ProductResourceConfiguration> listProductResourceConfigurations(@Header("product") String product,
                                                                                      @Header("module") String module) throws ProductResourceConfigurationException {
        String displayName = productResourceManagerRegistrations.getModuleLabel(product,
                module);
        Collection<ProductResourceConfiguration> configs = store.list(product, module).stream().map(c -> convert(c)).collect(Collectors.toList());
        aclSecurityHelper
                .filterCollection(configs, "DB Resource." + displayName,
                        Arrays.asList(ProductSecurityPermission.READ,
                                ProductSecurityPermission.WRITE,
                                ProductSecurityPermission.DELETE,
                                ProductSecurityPermission.EXECUTE),
                        config -> config != null ? ((ProductResourceConfiguration) config).getId().getName() : null);
        return configs;
    }

    public boolean isProductResourceConfigurationExist(String product, String module, String name) throws ProductResourceConfigurationException {
        // Bypasses the ACL, so it reports existence even for resources the caller cannot read.
        return store.get(product, module, name) != null;
    }

    /**
     * The remote set is copied into fullSet so that adding local entries never changes the shared
     * map. For key "p:m", the remote descriptors are followed by one LOCAL_SERVER descriptor per
     * local resource the caller may see. Runs under the same lock as updateRemoteProductResources,
     * so it never sees a half-replaced server.
     */
    @Override
    public synchronized Collection<ProductResourceDescriptor> listProductResourceDescriptors(String product,
                                                                                String module) throws ProductResourceConfigurationException {
        Set<ProductResourceDescriptor> fullSet = new HashSet<ProductResourceDescriptor>();
        Set<ProductResourceDescriptor> descriptors = productResourceDescriptors.get(createKey(product
                , module));
        if (descriptors != null) {
            fullSet.addAll(descriptors);
        }

        // add current instance descriptors
        try {
            for (ProductResourceConfiguration config : listProductResourceConfigurations(product,
                    module)) {
                fullSet.add(new ProductResourceDescriptor(config.getId().getName(), LOCAL_SERVER));
            }
        } catch (ProductResourceConfigurationException e) {
            // local descriptors are left out when they cannot be listed
        }

        return fullSet;
    }

    /**
     * Order: validate the id, check DELETE permission, remove from the store, publish DELETE,
     * remove the ACE, remove the expiration configuration. A failure at any step skips the steps
     * after it and is wrapped with its root cause; a denial is rethrown unchanged.
     */
    @Override
    @Transactional
    public void delete(ProductResourceIdentifier resourceId) throws ProductResourceConfigurationException {
        try {
            // check to see if required fields have been set...this will throw an exception
            checkId(resourceId);

            if (log.isDebugEnabled()) {
                log.debug("Deleting " + resourceId);
            }

            String displayName = productResourceManagerRegistrations.getModuleLabel(resourceId.getProduct(),
                    resourceId.getModule());
            if (!aclConfigurationManager.hasPermission(resourceId.getName(), "DB Resource." +
                            displayName,
                    SpectrumPermission.DELETE.getMask())) {
                throw new AccessDeniedException("Not authorized to delete resource");
            }
            store.delete(resourceId.getProduct(),
                    resourceId.getModule(),
                    resourceId.getName());
            // The event carries a configuration built from the id and null, since the stored
            // configuration is gone by now.
            ProductResourceConfiguration configuration = new ProductResourceConfiguration
                    (resourceId, null);
            productResourceRuntimePublisher
                    .handleEvent(new ProductResourceEvent(ProductResourceEventType.DELETE,
                            configuration));
            aclConfigurationManager.deleteAce("DB Resource." + displayName, resourceId.getName());
            expirationConfigurationManager.deleteExpirationConfiguration(resourceId);
        } catch (AccessDeniedException e) {
            throw e;
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Error creating DB Resource", e);
            }
            Throwable rootCause = ThrowableUtil.getRootCause(e);
            throw new ProductResourceConfigurationException(rootCause);
        }
    }

    /**
     * Needs READ permission and returns null when no such resource is stored. The id is not
     * validated here, unlike in create, update and delete.
     */
    public ProductResourceConfiguration get(ProductResourceIdentifier resourceId) throws ProductResourceConfigurationException {
        String displayName = productResourceManagerRegistrations.getModuleLabel(resourceId.getProduct(),
                resourceId.getModule());
        if (!aclConfigurationManager.hasPermission(resourceId.getName(), "DB Resource." +
                        displayName,
                SpectrumPermission.READ.getMask())) {
            throw new AccessDeniedException("Not authorized to delete resource");
        }
        return convert(store.get(resourceId.getProduct(), resourceId.getModule(), resourceId.getName()));
    }

    /**
     * A non-null configuration is judged only by its id; its other fields are not checked.
     */
    private void checkConfiguration(ProductResourceConfiguration config) throws ProductResourceConfigurationException {
        if (config != null) {
            checkId(config.getId());

        } else {
            throw new ProductResourceConfigurationException("Cannot have null configuration");
        }
    }

    /**
     * Fields are checked in the order product, module, name, and only the first null one is
     * reported.
     */
    private void checkId(ProductResourceIdentifier id) throws ProductResourceConfigurationException {
        if (id != null) {
            if (id.getProduct() == null) {
                throw new ProductResourceConfigurationException("Cannot have null product name");
            }
            if (id.getModule() == null) {
                throw new ProductResourceConfigurationException("Cannot have null module name");
            }
            if (id.getName() == null) {
                throw new ProductResourceConfigurationException("Cannot have null resource name");
            }
        } else {
            throw new ProductResourceConfigurationException("Cannot have null resource identifier");
        }
    }

    /**
     * Deprecated pass-throughs that behave exactly like create, update and delete.
     */
    @Deprecated
    public void tempCreate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        create(configuration);
    }

    @Deprecated
    public void tempUpdate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        update(configuration);
    }

    @Deprecated
    public void tempDelete(ProductResourceIdentifier id) throws ProductResourceConfigurationException {
        delete(id);
    }

    /**
     * Replaces everything known about one remote server. The removal and re-add both run under the
     * lock, so no synchronized reader sees the server in between.
     */
    public synchronized void updateRemoteProductResources(
            Collection<ProductResourceConfiguration> resourceConfigurations,
            RemoteServer remoteServer) {
        removeRemoteProductResources(remoteServer);
        addProductResourceDescriptors(remoteServer.getId(), resourceConfigurations);
    }

    public synchronized void removeRemoteProductResources(RemoteServer remoteServer) {
        // The key set is copied because keys are removed from the map inside the loop.
        Set<String> keys = new HashSet<String>(productResourceDescriptors.keySet());
        for (String key : keys) {
            Set<ProductResourceDescriptor> resourceDescriptor = productResourceDescriptors.get
                    (key);
            // Each set is copied before streaming, because the forEach removes matches from the
            // original set.
            Set<ProductResourceDescriptor> descriptors = new HashSet<ProductResourceDescriptor>
                    (resourceDescriptor);
            // getRemoteServerId() is dereferenced, so every stored descriptor needs a non-null
            // server id.
            descriptors.stream()
                    .filter(descriptor -> descriptor.getRemoteServerId().equals
                            (remoteServer.getId()))
                    .forEach(resourceDescriptor::remove);
            // Emptied sets are removed, so the map holds only keys that still have descriptors.
            if (resourceDescriptor.size() == 0) {
                productResourceDescriptors.remove(key);
            }
        }
    }

    /**
     * Called only from updateRemoteProductResources, so the get-then-put below runs under the
     * instance lock. Configurations sharing product and module end up in one set.
     */
    private void addProductResourceDescriptors(final String remoteServerId,
                                               Collection<ProductResourceConfiguration> configurations) {
        configurations.forEach(resource -> {
            String key = createKey(resource.getId().getProduct(), resource.getId().getModule());
            Set<ProductResourceDescriptor> descriptors = productResourceDescriptors.get(key);
            if (descriptors == null) {
                descriptors = new HashSet<ProductResourceDescriptor>();
                productResourceDescriptors.put(key, descriptors);
            }
            descriptors
                    .add(new ProductResourceDescriptor(resource.getId().getName(), remoteServerId));
        });
    }

    private String createKey(String product, String module) {
        // ("spatial", "geo") gives "spatial:geo".
        return product + ":" + module;
    }

    /**
     * Builds the identifier from the instance's module and that module's product, and returns null
     * for a null instance.
     */
    private ProductResourceConfiguration convert(ProductResourceInstance instance) {
        ProductResourceConfiguration configuration = null;
        if (instance != null) {
            configuration = new ProductResourceConfiguration();
            configuration.setId(new ProductResourceIdentifier(instance.getModule().getProduct().getName(), instance.getModule().getName(), instance.getName()));
            configuration.setMaxActive(instance.getMaxActive());
            configuration.setProperties(instance.getProperties());
        }
        return configuration;
    }

    /**
     * Looks up the module in the store, so this conversion reads the store and can throw; it
     * returns null for a null configuration.
     */
    private ProductResourceInstance convert(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        ProductResourceInstance instance = null;
        if (configuration != null) {
            ProductResourceModule module = store.getModule(configuration.getId().getProduct(),
                    configuration.getId().getModule());
            instance = new ProductResourceInstance();
            instance.setName(configuration.getId().getName());
            instance.setModule(module);
            instance.setMaxActive(configuration.getMaxActive());
            instance.setProperties(configuration.getProperties());
        }
        return instance;
    }
}
