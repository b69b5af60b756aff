/*
 * Holds the system-wide sort settings: rows sorted in memory, number of sort temp files and
 * whether GZIP streams are used. It also holds a minimum and maximum bound for each of the two
 * sizes, and each value is exposed as a JMX attribute and persisted. Setters store raw values
 * without checking them; the two size getters clamp the stored value into the current bounds each
 * time it is read. As a result, changing a bound later changes what is reported without touching
 * the stored size. The whole-configuration getter and setter route through these same accessors,
 * and start registers the ACL type named in every setter's permission check.
 */
package com.pb.spectrum.platform.server.config.core.sort.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.sort.SortCacheBounds;
import com.pb.spectrum.platform.server.config.core.sort.SortConfigurationBounds;
import com.pb.spectrum.platform.server.config.core.sort.SortConfigurationManager;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(
    objectName = "com.pb.spectrum.platform.config:manager=SortConfigurationManager", 
    description = "Sort Configuration Manager")
@PersistentManager(persistName="SortConfigurationManager")
public class SortConfigurationManagerImpl implements SortConfigurationManager
{
    /**
     * Used as the audit object type on setSystemSortConfiguration.
     */
    private static final String OBJECT_TYPE = "Sort";
    
    /**
     * start dereferences this, so it must be injected before start is called.
     */
    private AclConfigurationManager aclConfigurationManager;
    
    /**
     * The raw internal and external sizes as last set; they may lie outside the bounds, and reads
     * go through the clamping getters.
     */
    private int internalCacheSize;
    private int externalCacheSize;
    private boolean useCompressedStream;
    private int minInternalCacheSize;
    private int maxInternalCacheSize;
    private int minExternalCacheSize;
    private int maxExternalCacheSize;

    /**
     * The defaults report unclamped: 10000 rows lies inside 1000..100000, and 20 temp files equals
     * the minimum of 20..1000.
     */
    public SortConfigurationManagerImpl()
    {
        this.internalCacheSize = 10000;
        this.externalCacheSize = 20;
        this.useCompressedStream = false;
        this.minInternalCacheSize = 1000;
        this.maxInternalCacheSize = 100000;
        this.minExternalCacheSize = 20;
        this.maxExternalCacheSize = 1000;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr)
    {
        this.aclConfigurationManager = mgr;
    }
   
    @SystemMethod
    public void start()
    {
        // The type name must match the string in every @PreAuthorize expression below exactly, or
        // those write checks refer to an unregistered type.
        aclConfigurationManager.registerType("Platform.System Sort Configuration", 2, true);
    }
    
    @ManagedAttribute(
        description = "Number of rows sorted in memory ")
    @PersistentAttribute     
    public int getInternalCacheSize()
    {
        // Clamps on read; with the default bounds, a stored 5000 returns 5000, 250000 returns
        // 100000 and 500 returns 1000. If min exceeds max, this test fails for every value, so
        // anything above max returns max and everything else returns min.
        if(this.internalCacheSize <= this.maxInternalCacheSize && this.internalCacheSize >= this.minInternalCacheSize)
            return this.internalCacheSize;
        if(this.internalCacheSize > this.maxInternalCacheSize)
            return this.maxInternalCacheSize;
        
        return this.minInternalCacheSize;
    }

    @ManagedAttribute(
        description = "Number of rows sorted in memory ")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setInternalCacheSize(
        int internalCacheSize)
        throws SortException
    {
        // No range check: out-of-range values are kept and clamped by the getter rather than
        // rejected.
        this.internalCacheSize = internalCacheSize;
    }

    @ManagedAttribute(
        description = "Number of sort temp files")
    @PersistentAttribute
    public int getExternalCacheSize()
    {
        // Same clamp for temp files; with the defaults, a stored 5 reads as 20 and 5000 reads as
        // 1000.
        if(this.externalCacheSize <= this.maxExternalCacheSize && this.externalCacheSize >= this.minExternalCacheSize)
            return this.externalCacheSize;
        
        if(this.externalCacheSize > this.maxExternalCacheSize)
            return this.maxExternalCacheSize;
        
        // Reached only when the stored value is below the minimum.
        return minExternalCacheSize;
    }

    @ManagedAttribute(
        description = "Number of sort temp files")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setExternalCacheSize(
        int externalCacheSize)
        throws SortException
    {
        // Stored unchecked, like the internal size.
        this.externalCacheSize = externalCacheSize;
    }

    @ManagedAttribute(
        description = "True if using GZIP streams")
    @PersistentAttribute
    public boolean getUseCompressedStream()
    {
        return this.useCompressedStream;
    }

    @ManagedAttribute(
        description = "True if using GZIP streams")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setUseCompressedStream(
        boolean useCompressedStream)
    {
        this.useCompressedStream = useCompressedStream;
    }
    
    @ManagedAttribute(
            description = "Minimum number of rows sorted in memory ")
        @PersistentAttribute     
    public int getMinInternalCacheSize()
    {
        return this.minInternalCacheSize;
    }

    @ManagedAttribute(
        description = "Minimum number of rows sorted in memory ")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMinInternalCacheSize(
        int minInternalCacheSize)
    {
        // The stored internalCacheSize is left as is; raising the minimum to 15000 makes the
        // default 10000 read as 15000.
        this.minInternalCacheSize = minInternalCacheSize;
    }
    
    @ManagedAttribute(
            description = "Minimum number of sort temp files")
        @PersistentAttribute
    public int getMinExternalCacheSize()
    {
        return this.minExternalCacheSize;
    }

    @ManagedAttribute(
        description = "Minimum number of sort temp files")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMinExternalCacheSize(
        int minExternalCacheSize)
    {
        // Affects only what getExternalCacheSize reports; the stored temp-file count is unchanged.
        this.minExternalCacheSize = minExternalCacheSize;
    }
    
    @ManagedAttribute(
            description = "Maximum number of rows sorted in memory ")
        @PersistentAttribute    
    public int getMaxInternalCacheSize()
    {
        return this.maxInternalCacheSize;
    }
    
    @ManagedAttribute(
        description = "Maximum number of rows sorted in memory ")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMaxInternalCacheSize(
        int maxInternalCacheSize)
    {
        // Nothing checks this against the minimum; lowering it below the stored size makes reads
        // return this value.
        this.maxInternalCacheSize = maxInternalCacheSize;
    }
    
    @ManagedAttribute(
            description = "Maximum number of sort temp files")
        @PersistentAttribute
    public int getMaxExternalCacheSize()
    {
        return this.maxExternalCacheSize;
    }

    @ManagedAttribute(
        description = "Maximum number of sort temp files")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMaxExternalCacheSize(
        int maxExternalCacheSize)
    {
        // Lowering this below the stored temp-file count makes reads return this value.
        this.maxExternalCacheSize = maxExternalCacheSize;
    }
    
    

    @Override
    public synchronized SortConfiguration getSystemSortConfiguration()
    {
        // Built from the clamping getters, so the snapshot carries the bounded sizes rather than
        // the raw stored ones. Synchronizing with setSystemSortConfiguration keeps the snapshot
        // from being taken between that method's three writes.
        return new SortConfiguration(
            getInternalCacheSize(),
            getExternalCacheSize(), 
            getUseCompressedStream());
    }

    @Override
    @Audit(
        module = "Platform", 
        level = AuditLogger.Level.INFO, 
        event = "Update", 
        exceptionConvertsToError = true, 
        objectId = "Sort Performance", 
        objectType = OBJECT_TYPE, 
        tags = "Configuration")
    public synchronized void setSystemSortConfiguration(SortConfiguration config)
            throws SortException
    {
        // A null configuration is a silent no-op; the current settings are kept and no exception
        // is raised.
        if (config == null)
        {
            return;
        }
        // Values pass through unchecked; a size outside the bounds is stored and clamped only when
        // read back.
        setInternalCacheSize(config.getInternalCacheSize());
        setExternalCacheSize(config.getExternalCacheSize());
        setUseCompressedStream(config.isUseCompressedStream());
    }

	@Override
	public SortConfigurationBounds getSystemSortConfigurationBounds() {
		// SortCacheBounds takes the maximum first and the minimum second; the bounds are reported
		// raw, with no check that min is at most max.
		SortCacheBounds inMem = new SortCacheBounds(getMaxInternalCacheSize(), getMinInternalCacheSize() );
		SortCacheBounds onDisk = new SortCacheBounds(getMaxExternalCacheSize(), getMinExternalCacheSize() );
		
		// In-memory bounds come first and on-disk bounds second.
		return new SortConfigurationBounds( inMem , onDisk);
	}
}
