/*
 * Keeps one license record in an entity cache under a fixed id and lets callers read it, disable
 * features, apply key files and record usage. Every change follows the same cycle: lock the cache
 * entry with lockAndGet, modify the License, write it back with setLicense and put, publish it
 * through the runtime publisher, then unlock in a finally block. Usage reports accumulate in
 * restrictionUpdatesMap through updateRestriction. updateConfiguration later applies them through
 * updateRestrictions, which also refreshes the last-applied dates. start must run first, because
 * it registers the entity and creates the record when none exists.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.PlatformMapping;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyLoader;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyProcessor;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseMarshaller;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=LicenseConfigurationManager",
                 description = "License Configuration Manager")
public class LicenseConfigurationManagerImpl
    implements LicenseConfigurationManager,
               PlatformMappingConfigurationProvider
{
    static private final Logger logger = LoggerFactory.getLogger(LicenseConfigurationManager.class);

    /**
     * The only cache key used by this class, so there is exactly one license record.
     */
    static private final String LICENSE_ID = "1";

    private LicenseRuntimePublisher licenseRuntimePublisher;
    private EntityCache<String, LicenseConfiguration> licenseCache;
    private EntityManager entityManager;
    private LicenseKeyLoader licenseKeyLoader;
    private LicenseKeyProcessor licenseKeyProcessor;
    private AclConfigurationManager aclConfigurationManager;

    // contains the list of restrictions update that will be used to update the restrictions
    private Map<String, RestrictionUpdate> restrictionUpdatesMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Zero until the first updateRestrictions call. Before then, getLastUpdate returns the epoch
     * date, and updateConfiguration's one-day check is true on its first run.
     */
    private long lastUpdate = 0;

    public void setLicenseRuntimePublisher(LicenseRuntimePublisher licenseRuntimePublisher)
    {
        this.licenseRuntimePublisher = licenseRuntimePublisher;
    }

    public void setLicenseCache(EntityCache<String, LicenseConfiguration> licenseCache)
    {
        this.licenseCache = licenseCache;
    }

    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public void setLicenseKeyLoader(LicenseKeyLoader licenseKeyLoader)
    {
        this.licenseKeyLoader = licenseKeyLoader;
    }

    public void setLicenseKeyProcessor(LicenseKeyProcessor licenseKeyProcessor)
    {
        this.licenseKeyProcessor = licenseKeyProcessor;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr)
    {
        this.aclConfigurationManager = mgr;
    }

    /**
     * Date of the last update.
     *
     * @return date of last update
     */
    @ManagedAttribute(description = "Last time license configuration was updated")
    public Date getLastUpdate()
    {
        return new Date(lastUpdate);
    }

    public void start()
        throws LicenseConfigurationException
    {
        // Registering the entity class is the first step in start, ahead of any read or write of
        // the license record.
        entityManager.registerEntity(LicenseConfiguration.class);

        // This is the type named in the PreAuthorize checks on getLicense and getLicenseXML.
        aclConfigurationManager.registerType("Platform.License", 1, true);

        // The check and the create both happen while the entry is locked. A license already stored
        // is kept, and only a missing one is replaced by a new empty license.
        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try
        {
            if(licenseConfiguration == null)
            {
                licenseConfiguration = createLicense();
                licenseCache.put(licenseConfiguration);
            }
        }
        finally
        {
            licenseCache.unlock(LICENSE_ID);
        }

    }

    public void stop()
    {
    }

    /**
     * Both the object monitor and the cache entry lock are held for the whole change.
     */
    @ManagedOperation
    synchronized public void disableFeature(String featureId)
        throws LicenseConfigurationException
    {
        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try
        {
            License license = licenseConfiguration.getLicense();
            Feature feature = license.getFeature(featureId);
            // For an unknown id nothing is stored or published, and the finally block still
            // releases the lock.
            if(feature == null)
            {
                throw new LicenseConfigurationException("No feature found with ID=" + featureId);
            }
            feature.setEnabled(false);
            // The license is written back and cached before it is published, so the runtime notice
            // matches the stored state.
            licenseConfiguration.setLicense(license);
            licenseCache.put(licenseConfiguration);
            licenseRuntimePublisher.updateLicense(license);
        }
        finally
        {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Updates/sets the LastAppliedDate for all the restrictions.
     *
     * @param license the license in question
     */
    private void updateLastAppliedDate(License license)
    {
        // A null license is ignored without error.
        if(license == null) {return;}

        // One timestamp is taken for the whole pass, so every refreshed restriction gets the same
        // date.
        Date currentDate = new Date();
        for(Module module : license.getModules())
        {
            for(Feature feature : module.getFeatures())
            {
                for(Mode mode : feature.getModes())
                {
                    for(Restriction restriction : mode.getRestrictions())
                    {
                        Date lastAppliedDate = restriction.getLastAppliedDate();
                        // if the last applied date is null or before current date, set it to current date
                        if(lastAppliedDate == null || lastAppliedDate.compareTo(currentDate) < 0)
                        {
                            restriction.setLastAppliedDate(currentDate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves the entire union of all application modules.
     *
     * @return license object containing all application modules
     */
    @Override
    @ManagedAttribute(description = "Get the license object.")
    @PreAuthorize("hasPermission('Platform.License', 'Platform.License', 'READ')")
    public License getLicense()
        throws LicenseConfigurationException
    {
        try
        {
            LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
            // The lock is held only long enough to read the cached configuration.
            return licenseConfiguration.getLicense();
        }
        finally
        {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Retrieves the XML representation of the entire license of the union of all application modules.
     *
     * @return XML representation of the license.
     */
    @Override
    @ManagedAttribute(description = "Get the XML representation of the License.")
    @PreAuthorize("hasPermission('Platform.License', 'Platform.License', 'READ')")
    public String getLicenseXML()
        throws LicenseConfigurationException
    {
        LicenseMarshaller licenseMarshaller = new LicenseMarshaller();

        // Uses getLicense, so the same locking and the same failures apply to the XML form.
        return licenseMarshaller.marshall(getLicense());
    }

    @ManagedAttribute
    public PlatformMapping getPlatformMapping()
    {
        // The relative name resolves against the package of LicenseConfigurationManager on the
        // classpath.
        InputStream inputStream = LicenseConfigurationManager.class.getResourceAsStream("platformMapping.xml");

        return JAXB.unmarshal(inputStream,
                              PlatformMapping.class);
    }

    /**
     * Deploy the license key
     *
     * @param keyFileUrl key file URL
     */
    @Override
    public void deployLicenseKey(URL keyFileUrl)
        throws LicenseConfigurationException
    {
        // The key is loaded before the lock is taken. A bad key file therefore fails without
        // locking or touching the stored license.
        LicenseKey licenseKey = licenseKeyLoader.loadLicenseKey(keyFileUrl);

        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try
        {
            // The key processor changes this License in place. It is then written back, cached and
            // published in that order.
            License license = licenseConfiguration.getLicense();

            // apply the license key to the license
            licenseKeyProcessor.process(licenseKey,
                                        license);

            if(logger.isInfoEnabled())
            {
                logger.info("License key processed successfully.");
            }
            // update the license for persistence.
            licenseConfiguration.setLicense(license);

            licenseCache.put(licenseConfiguration);

            licenseRuntimePublisher.updateLicense(license);
        }
        finally
        {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Update the license configuration with the batched restriction updates.
     */
    @ManagedOperation(description = "Update license configuration with batched restriction updates")
    synchronized public void updateConfiguration()
    {
        // updateRestriction is synchronized on this monitor too, so no update can arrive between
        // the copy of the pending values and the clear below.
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. With nothing pending, an empty run still
        // refreshes the last applied dates about once a day.
        try
        {
            // Check for restrictions that need updating
            if(restrictionUpdatesMap.size() > 0)
            {
                // update restrictions
                Collection<RestrictionUpdate> restrictionUpdates = new ArrayList<>(restrictionUpdatesMap.values());
                updateRestrictions(restrictionUpdates);

                // The map is cleared only after a successful apply. If updateRestrictions throws,
                // the catch below logs the error and the pending counts stay queued for the next
                // run.
                restrictionUpdatesMap.clear();
            }
            else if((System.currentTimeMillis() - lastUpdate) > 86400000L)
            {
                // More than a day without an update: refresh the lastAppliedDate values even without pending
                // restriction updates.
                updateRestrictions(Collections.emptyList());
            }
        }
        catch(Throwable e)
        {
            // Every Throwable is caught, so a failed run is only logged, with the message and no
            // stack trace, and never reaches the caller.
            logger.error("Exception during license update: {}",
                         e.getMessage());
        }
    }

    /**
     * Performs the actual updating of the restrictions and updating the LicenseConfiguration object in the database and
     * notifies all servers
     *
     * @param updates the updates
     * @throws LicenseConfigurationException
     */
    private void updateRestrictions(Collection<RestrictionUpdate> updates)
        throws LicenseConfigurationException
    {
        // The emptyList passed for the daily refresh satisfies this assertion.
        assert updates != null;
        logger.debug("updateRestrictions({})", updates.size());

        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try
        {
            License license = licenseConfiguration.getLicense();

            // Each pending update scans every restriction in every module, feature and mode. Only
            // a UsageRestriction with a matching id changes: with 10 usages and a pending count of
            // 3, it becomes 13. Updates whose id matches no usage restriction change nothing.
            for(RestrictionUpdate update : updates)
            {
                for(Module module : license.getModules())
                {
                    for(Feature feature : module.getFeatures())
                    {
                        for(Mode mode : feature.getModes())
                        {
                            for(Restriction restriction : mode.getRestrictions())
                            {
                                // update the usage restriction
                                if(restriction.getId().equals(update.getId()) &&
                                    (restriction instanceof UsageRestriction))
                                {
                                    // A matching usage restriction must be paired with a
                                    // UsageRestrictionUpdate, or the cast below throws.
                                    assert (update instanceof UsageRestrictionUpdate);

                                    long count = ((UsageRestriction) restriction).getUsages();
                                    count += ((UsageRestrictionUpdate) update).getCount();
                                    ((UsageRestriction) restriction).setUsages(count);
                                }
                            }
                        }
                    }
                }
            }
            // The date refresh covers all restrictions, not only the ones that received counts.
            updateLastAppliedDate(license);

            // Store the updated license config
            licenseConfiguration.setLicense(license);
            licenseCache.put(licenseConfiguration);

            licenseRuntimePublisher.updateLicense(license);
        }
        finally
        {
            // This runs in finally, so even a failed attempt restarts the one-day interval that
            // updateConfiguration checks.
            lastUpdate = System.currentTimeMillis();
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Update the restriction.
     *
     * Updates for the same restriction are merged into one pending update, so only the most recent one is kept.
     *
     * @param restrictionUpdate the restriction update to record
     */
    synchronized public void updateRestriction(RestrictionUpdate restrictionUpdate)
    {
        // Updates are keyed by restriction id. The first update for an id is stored as the object
        // itself, and later merges change that object.
        RestrictionUpdate existingRestrictionUpdate = restrictionUpdatesMap.get(restrictionUpdate.getId());

        if(existingRestrictionUpdate == null)
        {
            restrictionUpdatesMap.put(restrictionUpdate.getId(),
                                      restrictionUpdate);
        }
        else
        {
            // merge timestamp first
            if(restrictionUpdate.getLastUsedDate() != null &&
                (existingRestrictionUpdate.getLastUsedDate() == null ||
                    restrictionUpdate.getLastUsedDate().after(existingRestrictionUpdate.getLastUsedDate())))
            {
                existingRestrictionUpdate.setLastUsedDate(restrictionUpdate.getLastUsedDate());
            }

            // merge the count
            if(existingRestrictionUpdate instanceof UsageRestrictionUpdate)
            {
                ((UsageRestrictionUpdate) existingRestrictionUpdate).incrementCount((((UsageRestrictionUpdate) restrictionUpdate)
                    .getCount()));
            }
        }
    }

    /**
     * Create a license.
     *
     * @return a new license configuration holding an auto-generated license
     * @throws LicenseConfigurationException
     */
    private LicenseConfiguration createLicense()
        throws LicenseConfigurationException
    {
        // The generated license carries only a name and a creation date in Date.toString form. It
        // has no modules, so the restriction loops find nothing until a key is applied.
        License license = new License();
        license.setName("License Manager - Auto-generated license");
        license.setCreationDate(new Date().toString());

        return new LicenseConfiguration(license);
    }
}
