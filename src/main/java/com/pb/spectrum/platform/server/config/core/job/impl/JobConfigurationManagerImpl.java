/*
 * Holds job-wide defaults, the malformed-record limit and the preview record limit, as JMX
 * attributes. It also lists the ids of exposed dataflows whose type is Job. Both setters require
 * WRITE on the 'Platform.System Job Configuration' ACL type, which start registers, and the
 * malformed-record setter is also audited. listExposedJobs asks the exposure manager for exposed
 * dataflow versions, keeps only Job types, and Spring Security then post-filters the ids to those
 * the caller may READ. start must run after setAclConfigurationManager has injected its manager.
 */
package com.pb.spectrum.platform.server.config.core.job.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=JobConfigurationManager",
                 description = "Job Configuration Manager")
@PersistentManager(persistName = "jobManager")
public class JobConfigurationManagerImpl
    implements JobConfigurationManager
{
    private static final String OBJECT_TYPE = "JobConfiguration";
    private static final String DATAFLOW_ACL_TYPE = "Platform.Dataflow";

    private static final int DEFAULT_MAX_MALFORMED_RECORDS = 1;
    private static final int DEFAULT_MAX_PREVIEW_RECORDS = 50;
    /**
     * Sentinel for 'no limit'. It is also the lowest value setMaximumMalformedRecords accepts.
     */
    private static final int UNLIMITED_MALFORMED_RECORDS = -1;

    public static final String TYPE = "type";

    /**
     * Starts at 1, so by default a job stops at its first malformed record unless this is changed.
     */
    private long maximumMalformedRecords = DEFAULT_MAX_MALFORMED_RECORDS;
    private int maximumPreviewRecords = DEFAULT_MAX_PREVIEW_RECORDS;

    private EntityManager entityManager;
    private ExposureConfigurationManager exposureConfigurationManager;

    private AclConfigurationManager aclConfigurationManager;

    /**
     * Default ctor
     */
    public JobConfigurationManagerImpl()
    {
    }

    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager)
    {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr)
    {
        this.aclConfigurationManager = configMgr;
    }

    @SystemMethod
    public void start()
    {
        // These types include the name checked by the setters' PreAuthorize expressions. Calling
        // start before the ACL manager is injected fails with a NullPointerException.
        aclConfigurationManager.registerType("Platform.System Job Configuration", 2, true);
        aclConfigurationManager.registerType("Platform.Job", 32, true);
    }

    @ManagedAttribute(description = "Get the default maximum number of malformed records before job termination",
                      defaultValue = "1",
                      persistPolicy = "OnUpdate")
    @PersistentAttribute
    public long getMaximumMalformedRecords()
    {
        return maximumMalformedRecords;
    }

    /**
     * Set the default maximum number of malformed records before job termination.
     *
     * @param maximumMalformedRecords the maximum number of malformed records before job termination; the value of -1
     *                                means the job will run to end-of-file regardless of how any records with
     *                                malformations occur.
     */
    @Override
    @ManagedAttribute(description = "Set the default maximum number of malformed records before job termination")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Job Configuration', 'WRITE')")
    @Audit
    (
        module = "Platform",
        level = AuditLogger.Level.INFO,
        event = "Update",
        exceptionConvertsToError = true,
        objectId = "Job Options",
        objectType = JobConfigurationManagerImpl.OBJECT_TYPE,
        tags = "Configuration"
    )
    public void setMaximumMalformedRecords(long maximumMalformedRecords)
    {
        // For example, -1 is accepted as unlimited and 0 is accepted. A value of -2 throws
        // IllegalArgumentException and leaves the previous value in place.
        if(maximumMalformedRecords < UNLIMITED_MALFORMED_RECORDS)
        {
            throw new IllegalArgumentException("Invalid maximum malformed records value: " + maximumMalformedRecords);
        }
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    @ManagedAttribute(description = "Get the maximum number of records read during a preview",
                      defaultValue = "50",
                      persistPolicy = "OnUpdate")
    @PersistentAttribute
    public int getMaximumPreviewRecords()
    {
        return maximumPreviewRecords;
    }

    /**
     * Set the maximum number of records read during a preview.
     *
     * @param maximumPreviewRecords the maximum number of records read during a preview.
     */
    @ManagedAttribute(description = "Set the maximum number of records read during a preview")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Job Configuration', 'WRITE')")
    public void setMaximumPreviewRecords(int maximumPreviewRecords)
    {
        // Stored without validation, so zero or negative values are kept as given.
        this.maximumPreviewRecords = maximumPreviewRecords;
    }

    /**
     * The returned list is filtered after the method returns. Ids the caller lacks READ permission
     * on for 'Platform.Dataflow' are removed, so callers can see fewer ids than the exposure
     * manager reports.
     */
    @Override
    @PostFilter("hasPermission(filterObject, 'Platform.Dataflow', 'READ')")
    public List<String> listExposedJobs()
        throws DataflowConfigurationException
    {
        List<String> jobIds = new ArrayList<>();

        try
        {
            Collection<Version> dfList = exposureConfigurationManager.listExposedEntities(EntityType.Dataflow);

            // Each version returned for EntityType.Dataflow must be a DataflowVersionDefinition
            // with a non-null type. Otherwise the cast or the equals call throws.
            jobIds =
                dfList.stream()
                    .filter(v -> ((DataflowVersionDefinition) v).getType().equals(DataflowType.Job))
                    .map(v -> v.getEntityId())
                    .collect(Collectors.toList());
        }
        catch(ExposureConfigurationException e)
        {
            // Exposure failures are rethrown as the DataflowConfigurationException this method
            // declares.
            throw new DataflowConfigurationException(e);
        }

        return jobIds;
    }

}
