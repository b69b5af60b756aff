/*
 * Holds the on/off switch for service request logging and exposes it over JMX, with both accessors
 * marked as persistent attributes of the manager named in @PersistentManager. The start method
 * registers the ACL type that every PreAuthorize check here names: reads need READ and changes
 * need WRITE. Clearing logged entries is passed straight to the injected transaction provider.
 */
package com.pb.spectrum.platform.server.config.core.service.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.service.ServiceLoggingConfigurationManager;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;

import java.util.Date;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Manager class for configuring the transaction logger
 */
@ManagedResource(
        objectName="com.pb.spectrum.platform.config:manager=ServiceLoggingConfigurationManager",
        description="Configuration for enabling/disabling service request logging"
)
@PersistentManager(persistName = "serviceLoggingConfiguration")
public class ServiceLoggingConfigurationManagerImpl implements ServiceLoggingConfigurationManager {
    private ServiceLoggingTransactionProvider serviceLoggingTransactionProvider;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Written only by setEnabled and read only by isEnabled; it is false until a value is set.
     */
    private boolean enabled;

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    @SystemMethod
    public void start() {
        // Registers the ACL type whose default permissions the PreAuthorize checks below test.
        aclConfigurationManager.registerType("Platform.System Service Logging Configuration",
                11, true);
    }

    /**
     * Instance of the transaction provider to configure
     */
    public void setServiceLoggingTransactionProvider(ServiceLoggingTransactionProvider transProvider) {
        this.serviceLoggingTransactionProvider = transProvider;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    @PersistentAttribute
    @ManagedAttribute(
            description="Enable/disable service transaction logging"
    )
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'WRITE')")
    public void setEnabled(boolean enabled) {
        // Stores the flag that isEnabled returns and that is persisted as an attribute of this
        // manager.
        this.enabled = enabled;
    }

    @PersistentAttribute
    @SystemMethod
    @ManagedAttribute(
            description="Enable/disable service transaction logging"
    )
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'READ')")
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'WRITE')")
    public void clear(Date date) {
        // The date is passed on unchanged, and the provider decides which entries it removes; this
        // needs WRITE, the same permission as changing the flag.
        serviceLoggingTransactionProvider.clear(date);
    }
}
