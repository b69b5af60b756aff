/*
 * Keeps the server's stored dataflow definitions and covers their whole life cycle: create,
 * update, delete, import and export as XML, check-out and check-in, exposing or unexposing a saved
 * version, in-memory templates, and lookups of the dataflows that use a stage or report template.
 * Storage goes to the persistence manager and exposure state to the exposure manager. Each type of
 * dataflow also needs its own access-control entries from the ACL manager, and the runtime
 * publisher is told of publish, unpublish and delete. Import runs in three steps: store or update
 * the dataflow, optionally commit and expose a version, then create ACL entries. The templates map
 * is the only state the class keeps itself. Every collaborator arrives through a setter, so all of
 * them must be set before any other method is called.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRuntimeException;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.RemoteServerStage;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageNameProvider;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowStage;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.DataflowUnmarshallerAdapter;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.ImportDataflowDefinitionMarshaller;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.flow.FlowDescriptor;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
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
import org.w3c.dom.Document;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=DataflowConfigurationManager", description = "Dataflow Configuration Manager")
public class DataflowConfigurationManagerImpl
        implements DataflowConfigurationManager, StageNameProvider
{
    private static final Log log = LogFactory.getLog(DataflowConfigurationManager.class);
    /**
     * User name recorded as creator or modifier when no user is logged in, and for updates that
     * skip the check-out rule.
     */
    private static final String SYSTEM = "system";
    /**
     * Stage name of an inline child dataflow. It is compared without regard to case when walking
     * stages for source and sink names.
     */
    private static final String EMBEDDED_FLOW = "embeddedflow";

    private DataflowRuntimePublisher dataflowRuntimePublisher;
    /**
     * Name checker that addDataflow asks before storing, so a new dataflow cannot take a name
     * already used by another kind of entity. It is a separate object from this class's own
     * isStageNameAvailable.
     */
    private StageNameProvider stageNameProvider;
    private DataflowPersistenceManager dataflowPersistenceManager;
    private Validator validator;
    private DataflowUnmarshallerAdapter dataflowUnmarshaller;
    private ExposureConfigurationManager exposureConfigurationManager;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Supplies stage metadata, subflow detection and the overwritable test used by the source and
     * sink walk at the end of the class.
     */
    private StageRuntimeProvider stageRuntimeProvider;
    /**
     * Registered templates keyed by dataflow name. register and unregister are synchronized, so
     * their check-then-put stays atomic between them. The concurrent map lets the unsynchronized
     * getters read while a registration is in progress.
     */
    private Map<String, DataflowVersionDefinition> templates = new ConcurrentHashMap<>();

    /**
     * Set this as part of bean startup configuration.
     *
     * @param stageRuntimeProvider
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setStageRuntimeProvider(StageRuntimeProvider stageRuntimeProvider)
    {
        // Needed only by the source and sink stage lookups; other operations never touch it.
        this.stageRuntimeProvider = stageRuntimeProvider;
    }

    public void setStageNameProvider(StageNameProvider stageNameProvider)
    {
        this.stageNameProvider = stageNameProvider;
    }

    public void setDataflowPersistenceManager(DataflowPersistenceManager dataflowPersistenceManager)
    {
        this.dataflowPersistenceManager = dataflowPersistenceManager;
    }

    public void setValidator(Validator validator)
    {
        this.validator = validator;
    }

    public void setDataflowUnmarshallerAdapter(DataflowUnmarshallerAdapter unmarshaller)
    {
        this.dataflowUnmarshaller = unmarshaller;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager)
    {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setDataflowRuntimePublisher(DataflowRuntimePublisher runtimePublisher)
    {
        this.dataflowRuntimePublisher = runtimePublisher;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr)
    {
        this.aclConfigurationManager = configMgr;
    }

    public void start()
    {
        //Permissions that the application allows for this resource.
        aclConfigurationManager.registerType("Platform.Dataflow", 15, true);
        //Permissions that the application allows for this resource.
        aclConfigurationManager.registerType("Platform.DataflowExpose", 2, true);
    }

    @Override
    @ManagedOperation(description = "Checks if dataflow already exists")
    @ManagedOperationParameter(name = "dataflowName", description = "Dataflow Name")
    public boolean dataflowExists(String dataflowName)
    {
        // Checks only the persisted dataflows by name. Templates and other entity kinds are not
        // consulted.
        return dataflowPersistenceManager.exists(dataflowName);
    }

    @ManagedOperation
    @PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'READ')")
    public DataflowVersionDefinition getDataflow(String dataflowName)
            throws DataflowConfigurationException
    {
        // Returns the current saved definition, not the exposed version. It is the same load that
        // checkOut, deleteDataflow and export by name use.
        return dataflowPersistenceManager.loadCurrent(dataflowName);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public Map<String, Collection<RemoteServerStage>> getRemoteServerStages(String serverId)
            throws DataflowConfigurationException
    {
        // Builds nothing itself. It hands back the persistence manager's grouping of remote-server
        // stages for the given server.
        return dataflowPersistenceManager.listRemoteServerStages(serverId);
    }

    @Override
    @PreAuthorize("hasPermission(#dataflow.name, 'Platform.Dataflow', 'CREATE')")
    @Transactional
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true,
            objectId = "#dataflow.name", objectType = "#dataflow.type.toString()", tags = {"Configuration", "Dataflow"})
    public void addDataflow(DataflowVersionDefinition dataflow)
            throws ValidationException, DataflowConfigurationException
    {
        // be sure that the dataflow name is not in use by another entity.
        if (!stageNameProvider.isStageNameAvailable(dataflow.getName()))
        {
            // The name check comes before ID generation and the persistence check, so a clash with
            // another entity kind is rejected before the dataflow is changed.
            throw new DataflowConfigurationException("Unable to add dataflow. An entity with the name ["
                    + dataflow.getName() + "] already exists.");
        }

        // generate an ID if the dataflow has none
        if (dataflow.getId() == null)
        {
            // An existing ID is kept, so a caller-supplied ID survives into storage.
            dataflow.setId(UUID.randomUUID().toString());
        }

        if (dataflowPersistenceManager.exists(dataflow.getName()))
        {
            // Reaching this branch means no other entity kind holds the name, but a stored
            // dataflow does. That case gets its own exception type.
            throw new DataflowExistsException(dataflow.getName());
        }

        // set security fields
        String user = getCurrentUser();
        if (user == null)
        {
            // Fallback for calls with no logged-in user, such as import through JMX. The fallback
            // name is also the user the new dataflow is checked out to below.
            user = SYSTEM;
        }

        // One Date instance is shared by all four stamps, so a new dataflow's created and modified
        // times are identical.
        Date date = new Date();
        dataflow.setCreatedBy(user);
        dataflow.setCreatedDate(date);
        dataflow.setLastModifiedBy(user);
        dataflow.setLastModifiedDate(date);

        if (dataflow.getReportConfiguration() != null)
        {
            // The report configuration is keyed by the dataflow's name, not its generated ID.
            dataflow.getReportConfiguration().setDataflowDefinitionId(dataflow.getName());
        }

        // Passing a non-null user makes persistDataflow check the new dataflow out to its creator.
        // That is why the import path calls checkIn right after addDataflow.
        persistDataflow(dataflow, user);

        // The Platform.Dataflow entry is created only after the save succeeds. Job-specific
        // entries are left to createAclEntries on exposure.
        createAcl(dataflow);
    }

    @Override
    public DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException
    {
        try
        {
            // Unlike importDataflow, no variable map is passed here. The result is only parsed and
            // never stored or exposed.
            ImportedDataflow importedDataflow = dataflowUnmarshaller.unmarshal(xml);
            // A null unmarshal result becomes a null return rather than an exception. Any
            // exception thrown while parsing is wrapped in DataflowConfigurationException.
            return importedDataflow != null ? importedDataflow.getDataflow() : null;
        } catch (Exception e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation(description = "Import a dataflow from XML")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "dataflowXML", description = "XML representation of exported Dataflow"),
            @ManagedOperationParameter(name = "updateIfExists", description = "Update the dataflow if it already exists")
    })
    public DataflowVersionDefinition importDataflow(String dataflowXML, boolean updateIfExists)
            throws DataflowConfigurationException
    {
        try
        {
            // The variable map given to the unmarshaller has one entry, the server's modules
            // directory under the key module.dir.
            Map<String, String> vars = new HashMap<>();
            vars.put("module.dir", CommonSystemUtils.MODULES_DIR);

            ImportedDataflow importedDataflow = dataflowUnmarshaller.unmarshal(dataflowXML, vars);
            // Storing, exposing and ACL creation all happen in the overload below. Any failure
            // there, including validation, reaches the caller wrapped in
            // DataflowConfigurationException.
            importDataflow(importedDataflow, updateIfExists);

            return importedDataflow.getDataflow();
        } catch (Exception e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Override
    public void importDataflow(ImportedDataflow importedDataflow, boolean updateIfExists)
            throws ValidationException, DataflowConfigurationException, VersionConfigurationException,
            ExposureConfigurationException
    {
        // The dataflow is stored or updated before any exposure, because doExposeDataflow commits
        // a version of it.
        doImportDataflow(importedDataflow, updateIfExists);

        // Returns null when no exposure took place, so the ACL step below is skipped.
        DataflowVersionDefinition dataflowVersionDefinition = doExposeDataflow(importedDataflow, updateIfExists);

        /* if dataflow is exposed then create ACL entries */
        if (dataflowVersionDefinition != null)
        {
            // Job entries are added here rather than inside doExposeOnImport. For a Service
            // dataflow createAclEntries adds nothing.
            createAclEntries(dataflowVersionDefinition);
        }
    }

    @Transactional
    private void doImportDataflow(ImportedDataflow importedDataflow, boolean updateIfExists)
            throws ValidationException, DataflowConfigurationException, VersionConfigurationException,
            ExposureConfigurationException
    {
        // With updateIfExists false, an existing name stops the import before anything is written.
        if (dataflowExists(importedDataflow.getName()) && !updateIfExists)
        {
            throw new DataflowConfigurationException("Dataflow already exists.");
        }

        if (dataflowExists(importedDataflow.getName()) && updateIfExists)
        {
            // Before the import overwrites the dataflow, its current state is committed as a new
            // version. The version is named "Backed up" plus the time, so the prior content can
            // still be loaded later.
            DataflowVersionDefinition dataflowVersionDefinition = getDataflow(importedDataflow.getName());
            dataflowVersionDefinition.setCreatedDate(new Date());
            commit(dataflowVersionDefinition, "Backed up " + new Date(), "Backup existing dataflow due to import");

            // requiresCheckout is false, so the update ignores who holds the check-out. It records
            // the system user as modifier and leaves the dataflow checked in.
            updateDataflow(importedDataflow.getDataflow(), false);
        } else
        {
            // A new dataflow goes through the full addDataflow checks and ACL creation. checkIn
            // then releases the check-out that addDataflow placed.
            addDataflow(importedDataflow.getDataflow());
            checkIn(importedDataflow.getName());
        }
    }

    @Transactional
    private DataflowVersionDefinition doExposeDataflow(ImportedDataflow importedDataflow, boolean updateIfExists)
            throws ValidationException, DataflowConfigurationException, VersionConfigurationException, ExposureConfigurationException
    {
        DataflowVersionDefinition dataflowVersionDefinition = null;

        // Exposure happens only if the XML marked the dataflow as exposed. Even then it needs
        // either no exposed version yet, or updateIfExists. Example: exposed flag true, already
        // exposed, updateIfExists false gives no exposure, and the existing exposed version stays.
        boolean expose = importedDataflow.isExposed() && (!isDataFlowExposed(importedDataflow.getName()) || updateIfExists);
        if (expose)
        {
            importedDataflow.getDataflow().setCreatedDate(new Date());
            // The imported definition is saved as a new version, and that version is the one
            // exposed. A later edit to the current saved copy does not change what is exposed.
            String versionId = commit(importedDataflow.getDataflow(), "Imported " + new Date(), "Dataflow imported and exposed");
            if (versionId == null)
            {
                throw new IllegalArgumentException("versionId cannot be null");
            }

            ValidationResults results;
            try
            {
                // Reloads the committed version by its ID so that exposure and validation work on
                // the stored copy, with its version ID set.
                dataflowVersionDefinition = dataflowPersistenceManager.loadVersion(versionId);
                results = doExposeOnImport(dataflowVersionDefinition);
            } catch (Exception e)
            {
                throw new DataflowConfigurationException(e);
            }

            // Validation failure is thrown here, outside the try, so the caller gets the
            // ValidationException with its results and not a wrapped one. The version committed
            // above stays stored but is not exposed.
            if (!results.isSuccess())
            {
                throw new ValidationException(results);
            }
        }
        return dataflowVersionDefinition;
    }

    @Transactional
    public boolean isDataFlowExposed(String dataflowName) throws DataflowConfigurationException
    {
        try
        {
            // Asks the exposure manager, not persistence. Its checked exception is converted to
            // this manager's exception type.
            return exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow);
        } catch (ExposureConfigurationException e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Override
    @Transactional
    public String exportDataflowByVersionId(String versionId)
            throws DataflowConfigurationException
    {
        DataflowVersionDefinition dataflowVersionDefinition = dataflowPersistenceManager.loadVersion(versionId);
        // The exported XML records whether this particular version is the exposed one.
        boolean exposed = dataflowPersistenceManager.isVersionExposed(versionId);

        return exportDataflow(dataflowVersionDefinition, exposed);
    }

    @Override
    @ManagedOperation(description = "Export a dataflow by ID as XML")
    @ManagedOperationParameter(name = "dataflowID", description = "Dataflow ID")
    public String exportDataflowByID(String dataflowName) throws DataflowConfigurationException
    {
        // Exports the current saved definition, always flagged as not exposed, whatever the
        // exposure state.
        DataflowVersionDefinition dataflowToExport = dataflowPersistenceManager.loadCurrent(dataflowName);
        if (dataflowToExport == null)
        {
            throw new DataflowConfigurationException("Specified dataflow does not exist ID=[" + dataflowName + "]");
        }
        return exportDataflow(dataflowToExport, false);
    }

    @Override
    @ManagedOperation(description = "Export a dataflow by ID as XML")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "dataflowID", description = "Dataflow ID"),
            @ManagedOperationParameter(name = "exposed", description = "true if exposed value is to be exported, false if latest is to be exported")
    })
    public String exportDataflowByID(String dataflowName, boolean exposed)
            throws DataflowConfigurationException
    {
        try
        {
            if (!exposed)
            {
                return exportDataflowByID(dataflowName);
            }
            else
            {
                // The exposed branch needs an exposed version to exist. It exports that version,
                // which may differ from the current saved one.
                if (!exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow))
                {
                    throw new DataflowConfigurationException(
                            "Specified dataflow is not exposed ID=[" + dataflowName + "]");
                }
                DataflowVersionDefinition dfToExpose = (DataflowVersionDefinition)
                        exposureConfigurationManager.getExposedEntity(dataflowName, EntityType.Dataflow);
                return exportDataflow(dfToExpose, true);
            }
        } catch (ExposureConfigurationException e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @ManagedOperation(description = "Export Dataflow as XML string")
    @ManagedOperationParameter(name = "dataflow", description = "Dataflow to export")
    public String exportDataflow(DataflowVersionDefinition dataflow) throws DataflowConfigurationException
    {
        // Public single-argument form, always exporting with the exposed flag false.
        return exportDataflow(dataflow, false);
    }

    @Override
    @Transactional
    public void updateDataflow(DataflowVersionDefinition dataflow) throws ValidationException, DataflowConfigurationException
    {
        // The public update path always enforces check-out by the current user.
        updateDataflow(dataflow, true);
    }

    @PreAuthorize("hasPermission(#dataflow.name, 'Platform.Dataflow', 'WRITE')")
    @Transactional
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true,
            objectId = "#dataflow.name", objectType = "#dataflow.type.toString()", tags = {"Configuration", "Dataflow"})
    public void updateDataflow(DataflowVersionDefinition dataflow, boolean requiresCheckout)
            throws ValidationException, DataflowConfigurationException
    {
        String currentUser = getCurrentUser();
        try
        {
            // The incoming definition's ID is replaced with the current saved version's ID.
            // saveCurrent then overwrites the existing record instead of adding one under a
            // caller-supplied ID.
            if (dataflowPersistenceManager.exists(dataflow.getName()))
            {
                String dataflowVersionId = dataflowPersistenceManager.findCurrentSavedVersionId(dataflow.getName());
                dataflow.setId(dataflowVersionId);
            } else
            {
                throw new DataflowConfigurationException("Dataflow does not exist. Update failed: " + dataflow.getName());
            }

            if (requiresCheckout)
            {
                // With check-out required, the dataflow must be checked out and the holder must be
                // the caller. A null holder and another user's hold each have their own error.
                String checkedOutUser = dataflowPersistenceManager.getCheckedOutUser(dataflow.getName());

                if (checkedOutUser == null)
                {
                    throw new DataflowConfigurationException("Dataflow is not checked out. Close and reopen dataflow to check out.");
                }

                if (!checkedOutUser.equals(currentUser))
                {
                    throw new DataflowConfigurationException("Dataflow currently checked out to " + checkedOutUser);
                }
            }
            else
            {
                // Without a check-out check, the modifier is recorded as the system user, even
                // when someone is logged in.
                currentUser = SYSTEM;
            }

            dataflow.setLastModifiedBy(currentUser);
            dataflow.setLastModifiedDate(new Date());
            // A checked-out update re-applies the caller's check-out after saving, so the caller
            // keeps the lock. The system path passes null and leaves the check-out state alone.
            persistDataflow(dataflow, requiresCheckout ? currentUser : null);
        } catch (Exception e)
        {
            // Every failure is wrapped in a new DataflowConfigurationException, including the ones
            // thrown above.
            throw new DataflowConfigurationException(e);
        }
    }

    @PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'DELETE')")
    @Transactional
    @Override
    public void deleteDataflow(String dataflowName) throws DataflowConfigurationException
    {
        try
        {
            // Deleting a name that does not exist does nothing and throws nothing.
            if (dataflowPersistenceManager.exists(dataflowName))
            {
                DataflowVersionDefinition deletedDataflow = dataflowPersistenceManager.loadCurrent(dataflowName);
                if (deletedDataflow == null)
                {
                    log.debug("Dataflow " + dataflowName + " not found.");
                } else
                {
                    doDeleteDataflow(deletedDataflow);
                }

            }
        } catch (Exception e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true,
            objectId = "#deletedDataflow.name", objectType = "#deletedDataflow.type.toString()", tags = {"Configuration", "Dataflow"})
    private void doDeleteDataflow(DataflowVersionDefinition deletedDataflow) throws Exception
    {
        // Exposure is withdrawn before the stored dataflow is removed. The ACL entries and the
        // runtime notification follow, and the runtime receives the definition loaded before
        // removal.
        exposureConfigurationManager.unexpose(deletedDataflow.getName(), EntityType.Dataflow);
        dataflowPersistenceManager.remove(deletedDataflow.getName());
        deleteAcl(deletedDataflow.getName());
        // Removes the type-specific Job or Service entry. deleteAcl above only covers
        // Platform.Dataflow.
        cleanupAclEntries(deletedDataflow);
        dataflowRuntimePublisher.dataflowDeleted(deletedDataflow);
    }

    @Override
    @ManagedOperation(description = "List of stored dataflows")
    @PostFilter("hasPermission(filterObject.name, 'Platform.Dataflow', 'READ')")
    public List<DataflowDescriptor> listDataflows() throws DataflowConfigurationException
    {
        try
        {
            Collection<ExposedEntityDescriptor> exposedDataflows =
                    exposureConfigurationManager.listExposedEntityDescriptors(EntityType.Dataflow);
            Set<String> exposedDataflowIds = new HashSet<>();
            // Only descriptors reporting isExposed go into the set of exposed IDs.
            for (ExposedEntityDescriptor desc : exposedDataflows)
            {
                if (desc.isExposed())
                {
                    exposedDataflowIds.add(desc.getEntityId());
                }
            }

            Collection<DataflowDescriptor> dataflowDescriptors = dataflowPersistenceManager.list();
            for (DataflowDescriptor desc : dataflowDescriptors)
            {
                // Matching is by descriptor ID against the exposure manager's entity IDs.
                // Descriptors not in the set keep whatever exposed flag persistence returned.
                if (exposedDataflowIds.contains(desc.getId()))
                {
                    desc.setExposed(true);
                }
            }
            // Copied into a new ArrayList, so @PostFilter gets a modifiable list from which to
            // drop entries the caller cannot READ.
            return new ArrayList<>(dataflowDescriptors);
        } catch (ExposureConfigurationException e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Override
    public ValidationResults validateDataflow(String dataflowName)
    {
        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = dataflowPersistenceManager.loadCurrent(dataflowName);
        if (dataflow == null)
        {
            // A missing dataflow gives one Dataflow-type error keyed by the name, and no
            // exception.
            results.addError(ValidationErrorType.Dataflow, dataflowName, "Dataflow " + dataflowName + " does not exist");
        } else
        {
            results.mergeResults(validateDataflow(dataflow));
        }
        return results;
    }

    @Override
    @ManagedOperation
    public ValidationResults validateDataflow(DataflowVersionDefinition dataflow)
    {
        ValidationResults results = new ValidationResults();
        if (validator == null)
        {
            // Without a validator every dataflow passes, since the returned results hold no
            // errors.
            if (log.isDebugEnabled())
                log.debug("No validator available");
        } else
        {
            try
            {
                results.mergeResults(validator.validate(dataflow));
            } catch (ValidationRuntimeException e)
            {
                // A validator that throws ValidationRuntimeException still contributes its
                // collected results, not a generic error.
                results.mergeResults(e.getResults());
            } catch (Exception e)
            {
                // Any other exception becomes one Exception-type error keyed by the exception
                // class name. The class name also serves as the message when getMessage is null.
                if (e.getMessage() != null)
                {
                    results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
                } else
                {
                    results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getClass().getName());
                }
            }
        }

        return results;
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'WRITE') || hasPermission(#dataflowName, 'Platform.DataflowExpose', 'WRITE')")
    public DataflowVersionDefinition checkOut(String dataflowName) throws DataflowConfigurationException
    {

        //TODO: remove these ineloquent changes
        int MAX_RETRIES = 2;
        int retries = 0;
        boolean exists = false;

        // exists is checked at most twice and the loop stops as soon as it is true. Only after
        // both checks return false does the method throw below.
        while (!exists && retries < MAX_RETRIES)
        {
            exists = dataflowPersistenceManager.exists(dataflowName);
            retries++;
        }

        if (exists)
        {

            String currentUser = getCurrentUser();

            // Check-out is given to the caller; this method does not itself look at any current
            // holder first. The definition returned is the current saved one.
            dataflowPersistenceManager.checkOut(dataflowName, currentUser);

            if (log.isTraceEnabled())
            {
                log.trace("Dataflow " + dataflowName + " checked out by " + currentUser);
            }

            return dataflowPersistenceManager.loadCurrent(dataflowName);
        } else
        {
            throw new DataflowConfigurationException("Unable to checkout dataflow " + dataflowName);
        }
    }

    @Override
    @ManagedOperation(description = "Check in a Dataflow")
    @ManagedOperationParameter(name = "dataflowName", description = "Dataflow Name")
    @Transactional
    public void checkIn(String dataflowName) throws DataflowConfigurationException
    {
        String currentUser = getCurrentUser();

        DataflowVersionDefinition persistentDataflow = dataflowPersistenceManager.loadCurrent(dataflowName);
        // A name with no current definition is ignored without error.
        if (persistentDataflow != null)
        {
            String checkedOutUser = dataflowPersistenceManager.getCheckedOutUser(dataflowName);
            // An already checked-in dataflow is a no-op. Only the holder may check it in; anyone
            // else gets an exception naming the holder.
            if (checkedOutUser != null)
            {
                if (!checkedOutUser.equals(currentUser))
                {
                    throw new DataflowConfigurationException("Dataflow currently checked out to " + checkedOutUser);
                }

                // False marks an ordinary check-in. forceCheckIn passes true.
                dataflowPersistenceManager.checkIn(dataflowName, false);

                if (log.isTraceEnabled())
                {
                    log.trace("Dataflow " + dataflowName + " checked in by " + currentUser);
                }
            }
        }
    }

    @ManagedOperation(description = "Forcefully check in a dataflow regardless of whether you have it checked out")
    @ManagedOperationParameter(name = "dataflowName", description = "Dataflow Name")
    @Transactional
    @SystemMethod
    public void forceCheckIn(String dataflowName) throws DataflowConfigurationException
    {
        // The current holder is not checked. The event is logged at warn level with the caller's
        // name.
        dataflowPersistenceManager.checkIn(dataflowName, true);

        String currentUser = getCurrentUser();
        log.warn("Dataflow " + dataflowName + " was forcefully checked in by " + currentUser);
    }

    @Override
    @PreAuthorize("hasDefaultPermission( 'Platform.DataflowExpose', 'WRITE')")
    @Transactional
    public ValidationResults expose(String versionId) throws DataflowConfigurationException
    {

        // A null version ID throws IllegalArgumentException before the try, so it is not wrapped.
        if (versionId == null)
        {
            throw new IllegalArgumentException("versionId cannot be null");
        }

        try
        {

            DataflowVersionDefinition dataflowVersionDefinition = dataflowPersistenceManager.loadVersion(versionId);
            // Validation failure does not throw. The results come back to the caller and nothing
            // is exposed.
            return doExpose(dataflowVersionDefinition);

        }
        catch(Exception e) {
            throw new DataflowConfigurationException(e);
        }

    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Expose", exceptionConvertsToError = true,
            objectId = "#dataflowVersionDefinition.name", objectType = "#dataflowVersionDefinition.type.toString()",
            tags = {"Configuration", "Dataflow"})

    private ValidationResults doExpose(DataflowVersionDefinition dataflowVersionDefinition) throws Exception
    {
        // The version is exposed only if validation passes. Otherwise the results are returned and
        // the earlier exposure state is kept.
        ValidationResults results = validateDataflow(dataflowVersionDefinition);
        if (results.isSuccess())
        {
            String dataflowName = dataflowVersionDefinition.getName();
            // Read before persistence exposes the new version, so the publisher learns whether it
            // replaces an already exposed version (true) or is the first (false).
            boolean isExposed = exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow);

            //Sets a version of the dataflow that is exposed
            dataflowPersistenceManager.expose(dataflowVersionDefinition.getId());
            dataflowRuntimePublisher.dataflowPublished(dataflowVersionDefinition, isExposed);
            // Unlike doExposeOnImport, this adds the Job ACL entry itself, because the expose call
            // has no later ACL step.
            createAclEntries(dataflowVersionDefinition);
        }
        return results;
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Expose", exceptionConvertsToError = true,
            objectId = "#dataflowVersionDefinition.name", objectType = "#dataflowVersionDefinition.type.toString()", tags = {"Configuration", "Dataflow"})
    private ValidationResults doExposeOnImport(DataflowVersionDefinition dataflowVersionDefinition) throws Exception
    {
        // Same validate-then-expose steps as doExpose, without ACL entries. The import path
        // creates those after this returns.
        ValidationResults results = validateDataflow(dataflowVersionDefinition);
        if (results.isSuccess())
        {
            String dataflowName = dataflowVersionDefinition.getName();
            boolean isExposed = exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow);

            dataflowPersistenceManager.expose(dataflowVersionDefinition.getId());
            dataflowRuntimePublisher.dataflowPublished(dataflowVersionDefinition, isExposed);
        }

        return results;
    }

    private void createAclEntries(DataflowVersionDefinition dataflow)
    {
        // Only Job dataflows get a Platform.Job entry on exposure. cleanupAclEntries also removes
        // Platform.Service entries, which this method never creates.
        if (dataflow.getType() == DataflowType.Job)
        {
            aclConfigurationManager.createAce("Platform.Job", dataflow.getName());
        }
    }

    private void cleanupAclEntries(DataflowVersionDefinition dataflow)
    {
        if (dataflow.getType() == DataflowType.Job)
        {
            aclConfigurationManager.deleteAce("Platform.Job", dataflow.getName());
        } else if (dataflow.getType() == DataflowType.Service)
        {
            aclConfigurationManager.deleteAce("Platform.Service", dataflow.getName());
        }
    }

    @Override
    @Transactional
    public void unexpose(String dataflowName) throws DataflowConfigurationException
    {
        // An ordinary unexpose, so the runtime is told the dataflow is unpublished.
        unexpose(dataflowName, false);
    }

    private void unexpose(String dataflowName, boolean isReExpose) throws DataflowConfigurationException
    {
        if (dataflowName == null)
        {
            throw new IllegalArgumentException("dataflowName cannot be null");
        }

        try
        {
            // The exposed definition is read before the exposure manager removes the entry, so
            // doUnexpose still has it afterwards.
            DataflowVersionDefinition dataflowVersionDefinition =
            		(DataflowVersionDefinition) exposureConfigurationManager.getExposedEntity(dataflowName, EntityType.Dataflow);
            exposureConfigurationManager.unexpose(dataflowName, EntityType.Dataflow);
            // When nothing was exposed, the exposure manager's unexpose still runs, but
            // persistence and runtime are left alone.
            if (dataflowVersionDefinition != null)
            {
                doUnexpose(dataflowVersionDefinition, isReExpose);
            }
        } catch (ExposureConfigurationException e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Unexpose", exceptionConvertsToError = true,
            objectId = "#dataflowVersionDefinition.name", objectType = "#dataflowVersionDefinition.type.toString()", tags = {"Configuration", "Dataflow"})
    @PreAuthorize("hasDefaultPermission( 'Platform.DataflowExpose', 'WRITE')")
    private void doUnexpose(DataflowVersionDefinition dataflowVersionDefinition, boolean reExpose)
    {
        dataflowPersistenceManager.unexpose(dataflowVersionDefinition.getName());

        // With reExpose true, the runtime is not told of an unpublish.
        if (!reExpose)
        {
            dataflowRuntimePublisher.dataflowUnpublished(dataflowVersionDefinition);
        }
    }

    @ManagedOperation
    public synchronized void register(DataflowTemplateConfiguration dataflowTemplateConfiguration)
            throws DataflowConfigurationException
    {
        // A null configuration is ignored without error.
        if (dataflowTemplateConfiguration != null)
        {
            try
            {
                DataflowTemplateSpecification dataflowTemplateSpecification
                        = dataflowTemplateConfiguration.getDataflowTemplateSpecification();
                // The template XML is parsed with the specification's own variable replacements.
                // The dataflow name it contains becomes the template's key.
                ImportedDataflow importedDF = dataflowUnmarshaller.unmarshal(
                        dataflowTemplateSpecification.getDataflowXML(),
                        dataflowTemplateSpecification.getVariableReplacements());

                log.trace("Registering Template: " + importedDF.getName());

                DataflowVersionDefinition def = importedDF.getDataflow();
                // Vendor and version come from the specification, not from the XML.
                def.setVendor(dataflowTemplateSpecification.getVendor());
                def.setVersion(dataflowTemplateSpecification.getVersion());

                // A second template with the same dataflow name is rejected rather than replacing
                // the first. Since the method is synchronized, two concurrent registrations cannot
                // both pass this check.
                if (templates.containsKey(def.getName()))
                {
                    throw new DataflowConfigurationException("Dataflow template [" + def.getName() + "] already deployed");
                }

                templates.put(def.getName(), def);
                log.trace("Registered Template:  " + def.getName());
            }
            catch (DataflowConfigurationException e)
            {
                // Rethrown as is, so the duplicate-name message reaches the caller without being
                // wrapped again by the catch below.
                throw e;
            }
            catch (Exception e)
            {
                throw new DataflowConfigurationException(e);
            }
        }
    }

    @ManagedOperation
    public synchronized void unregister(DataflowTemplateConfiguration dataflowTemplateConfiguration)
            throws DataflowConfigurationException
    {
        if (dataflowTemplateConfiguration != null)
        {
            try
            {
                DataflowTemplateSpecification dataflowTemplate = dataflowTemplateConfiguration.getDataflowTemplateSpecification();
                // The XML is parsed again only to learn the template's name. Removing a name that
                // was never registered does nothing.
                ImportedDataflow def = dataflowUnmarshaller.unmarshal(dataflowTemplate.getDataflowXML(), dataflowTemplate.getVariableReplacements());
                templates.remove(def.getName());
            } catch (Exception e)
            {
                throw new DataflowConfigurationException(e);
            }
        }
    }

    @ManagedAttribute(description = "List of template names")
    public Set<String> getTemplateNames()
    {
        // Returns the map's live key-set view, not a copy, so later registrations show up in it.
        return templates.keySet();
    }

    @Override
    public Collection<DataflowVersionDefinition> getAllTemplates()
    {
        // Live view of the map's values, like getTemplateNames.
        return templates.values();
    }

    @Override
    public DataflowVersionDefinition getTemplate(String templateName)
            throws DataflowConfigurationException
    {
        // Returns null for an unknown name rather than throwing.
        return templates.get(templateName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataflowStage> getDataflowStages(String serverId)
    {
        Collection<DataflowStage> dataflowStages = dataflowPersistenceManager.listStages(serverId);
        // Copied into a new list, since persistence returns only a Collection.
        return new ArrayList<>(dataflowStages);
    }

    @Override
    @ManagedOperation(description = "Returns true if there are any dataflows connected to this stage")
    @ManagedOperationParameter(name = "stageName", description = "Name of connected stage")
    public boolean isConnectedToDataflow(String stageName) throws DataflowConfigurationException
    {
        Set<String> dataflows = getDirectlyConnectedDataflows(stageName);
        // Counts only dataflows that contain the stage directly; subflows are not traversed.
        return (dataflows.size() > 0);
    }

    @Override
    @ManagedOperation(description = "Unpublish all dataflows connected to this stage")
    @ManagedOperationParameter(name = "stageName", description = "Name of connected stage")
    @Transactional
    public List<DataflowDescriptor> unpublishConnectedDataflows(String stageName) throws DataflowConfigurationException
    {
        // Uses the transitive set of connected dataflows, so dataflows that reach the stage
        // through subflows are unexposed too.
        return unpublishConnectedDataflows(stageName, true);
    }

    @Override
    @Transactional
    public List<DataflowDescriptor> unpublishConnectedDataflows(String stageName, boolean requiresCheckout) throws DataflowConfigurationException
    {
        List<DataflowDescriptor> problemDataflows = new ArrayList<>();

        Set<String> dataflowNames = getConnectedDataflowsByStage(stageName, true);
        // A failed unexpose is recorded and the loop continues, so one failure does not stop the
        // rest being unexposed.
        for (String dataflowName: dataflowNames)
        {
            DataflowVersionDefinition dataflow = getDataflow(dataflowName);
            try
            {
                unexpose(dataflow.getName());
            } catch (DataflowConfigurationException e)
            {
                // The returned list holds only dataflows whose unexpose failed. An empty list
                // means every connected dataflow was processed.
                DataflowDescriptor desc = new DataflowDescriptor(dataflowName, dataflow, true);
                problemDataflows.add(desc);
            }
        }

        return problemDataflows;
    }

    private String exportDataflow(DataflowVersionDefinition dataflow, boolean exposed)
            throws DataflowConfigurationException
    {
        // Null and blank names are rejected before marshalling, since the name identifies the
        // dataflow in the exported XML.
        if (dataflow == null)
        {
            throw new DataflowConfigurationException("null dataflow passed in.");
        } else if (dataflow.getName() == null || dataflow.getName().trim().length() == 0)
        {
            throw new DataflowConfigurationException("Dataflow must have a valid name before exporting.");
        }

        try
        {
            ImportedDataflow importedDataflow = new ImportedDataflow();
            importedDataflow.setDataflow(dataflow);
            // The exposed flag travels inside the wrapper. It is what doExposeDataflow reads back
            // through isExposed when the XML is imported.
            importedDataflow.setExposed(exposed);

            ImportDataflowDefinitionMarshaller marshaller = new ImportDataflowDefinitionMarshaller();
            String XML = marshaller.marshall(importedDataflow);

            // An XML comment with export time, user and local host name is put in front of the
            // marshalled XML. A failing host name lookup is wrapped like any other error.
            String XML_WITH_COMMENT = "<!--Exported " + new Date() + " by " + getCurrentUser() + " from " + InetAddress.getLocalHost().getHostName() + "-->" + XML;

            // The commented string is parsed into a DOM and written out again through XMLUtil, so
            // the returned text is XMLUtil's serialization of that document.
            Document doc = XMLUtil.createDocument(XML_WITH_COMMENT);
            return XMLUtil.asXML(doc);
        } catch (Exception e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    private String getCurrentUser()
    {
        // Returns whatever SecurityHelper reports. addDataflow replaces a null result with the
        // system user; the other callers use it as is.
        return SecurityHelper.getLoggedInUsername();
    }

    private void createAcl(DataflowVersionDefinition dataflow)
    {
        aclConfigurationManager.createAce("Platform.Dataflow", dataflow.getName());
    }

    private void deleteAcl(String dataflowName)
    {
        aclConfigurationManager.deleteAce("Platform.Dataflow", dataflowName);
    }

    private void persistDataflow(DataflowVersionDefinition dataflowVersionDefinition, String checkOutUser)
    {
        // Saves first, then optionally checks out. A null user leaves the check-out state as it
        // was.
        dataflowPersistenceManager.saveCurrent(dataflowVersionDefinition);

        if (checkOutUser != null)
        {
            dataflowPersistenceManager.checkOut(dataflowVersionDefinition.getName(), checkOutUser);
        }
    }

    @Override
    @ManagedOperation(description = "Returns collection of dataflow names that are either directly or indirectly (via subflows) using the provided stage")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "stageName", description = "Name of stage being checked"),
            @ManagedOperationParameter(name = "includeSubflows", description = "If true, traverses subflows.  If false, returns only dataflows that physically contain the stage.")
    })
    public Set<String> getConnectedDataflowsByStage(String stageName, boolean includeSubflows)
            throws DataflowConfigurationException
    {

        // With subflows, the result is transitive: dataflows using the stage, plus dataflows using
        // those dataflows as stages, and so on.
        if (includeSubflows)
        {
            Set<String> connectedDataflows = new HashSet<>();
            addConnectedDataflows(connectedDataflows, stageName);
            return connectedDataflows;
        } else
        {
            return getDirectlyConnectedDataflows(stageName);
        }
    }

    @Override
    public Collection<DataflowDescriptor> listConnectedDataflowsByStage(String stageName)
            throws DataflowConfigurationException
    {

        return dataflowPersistenceManager.listConnectedDataflowsByStage(stageName);
    }

    @Override
    public Set<String> getConnectedDataflowsByReportTemplate(String reportTemplateName)
    {
        if (reportTemplateName == null)
        {
            throw new IllegalArgumentException("reportTemplateName cannot be null");
        }

        // Collecting into a set merges descriptors that share a name.
        return dataflowPersistenceManager.listConnectedDataflowsByReportTemplate(reportTemplateName).stream()
                .map(FlowDescriptor::getName).collect(Collectors.toSet());
    }

    /**
     * Recursively adds to the connectedDataflows, the dataflows for the given stage
     * This is recursive because it also includes stages within subflows
     *
     * @param connectedDataflows
     * @param stageName
     * @throws DataflowConfigurationException
     */
    private void addConnectedDataflows(Set<String> connectedDataflows, String stageName)
            throws DataflowConfigurationException
    {
        // Each dataflow found is used as a stage name for the next level, because a subflow is
        // placed in other dataflows under its own name. Example: stage S is used in subflow A, and
        // A is used in dataflow B, giving {A, B}.
        Set<String> definitions = getDirectlyConnectedDataflows(stageName);
        for (String definition: definitions)
        {
            // The visited check stops revisits, so a name seen twice or a cycle of subflows does
            // not recurse forever.
            if (!connectedDataflows.contains(definition))
            {
                connectedDataflows.add(definition);
                addConnectedDataflows(connectedDataflows, definition);
            }
        }
    }

    /**
     * Gets all dataflows that directly contain the given stage
     *
     * @param stageName
     * @return Set of dataflow names that directly use the given stage
     * @throws DataflowConfigurationException
     */
    private Set<String> getDirectlyConnectedDataflows(String stageName) throws DataflowConfigurationException
    {
        // The false argument limits this to dataflows that contain the stage themselves. Recursion
        // is left to addConnectedDataflows.
        return dataflowPersistenceManager.listConnectedDataflowNamesByStage(stageName, false);
    }

    @Override
    public boolean isStageNameAvailable(String stageName)
    {
        // The null check runs only when assertions are enabled. A name is available only when no
        // dataflow already has it.
        assert stageName != null : "stageName cannot be null";
        return !dataflowExists(stageName);
    }

    private String commit(DataflowVersionDefinition dataflowVersionDefinition, String name, String comment)
    {
        // The passed definition is changed in place before it is saved. The persistence manager
        // returns the new version's ID, which doExposeDataflow needs to load and expose it.
        dataflowVersionDefinition.setVersionName(name);
        dataflowVersionDefinition.setVersionComment(comment);
        return dataflowPersistenceManager.addVersion(dataflowVersionDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSourceSinkStageNames(String dataflowName, boolean exposed, boolean overwritableOnly)
            throws DataflowConfigurationException
    {
        try
        {
            List<String> sourcesinkNames = new ArrayList<>();
            DataflowVersionDefinition dataflowVersionDefinition;
            // Reads the exposed version when asked for it; otherwise the current saved definition.
            if (exposed)
            {
                dataflowVersionDefinition = (DataflowVersionDefinition) exposureConfigurationManager.getExposedEntity(dataflowName, EntityType.Dataflow);
            } else
            {
                dataflowVersionDefinition = getDataflow(dataflowName);
            }
            // Starts with an empty label, so top-level stages keep their plain labels. Nested
            // stages get dotted prefixes.
            addDataflowSourceSinkStageNames("", dataflowVersionDefinition.getStages(), overwritableOnly, sourcesinkNames);
            return sourcesinkNames;
        } catch (ValidationException e)
        {
            // A ValidationException becomes a fixed message. This manager's own exceptions pass
            // through unchanged, and any other exception is wrapped.
            throw new DataflowConfigurationException("Invalide dataflow");
        } catch (DataflowConfigurationException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new DataflowConfigurationException(e);
        }
    }

    private boolean isSourceSinkStage(DataflowStageDefinition dataflowStageDefinition)
            throws DataflowConfigurationException
    {
        // The stage type is looked up by stage name. A type unknown to the runtime stops the whole
        // walk, and the error names the stage's label.
        StageMetadata stageMetadata = stageRuntimeProvider.getStage(dataflowStageDefinition.getStageName());
        if (stageMetadata == null)
        {
            throw new DataflowConfigurationException("Stage " + dataflowStageDefinition.getLabel()
                    + " has not been configured.");
        }
        List<Port> inputPorts = stageMetadata.getStageInterface().getInputPorts();
        List<Port> outputPorts = stageMetadata.getStageInterface().getOutputPorts();
        int inputPortNumber = 0;
        int outputPortNumber = 0;
        // A stage that allows dynamic ports counts as having one port on that side, even when none
        // are declared.
        if (stageMetadata.isAllowDynamicInputPorts())
        {
            inputPortNumber++;
        }
        if (stageMetadata.isAllowDynamicOutputPorts())
        {
            outputPortNumber++;
        }
        if (inputPorts != null && !inputPorts.isEmpty())
        {
            for (Port p : inputPorts)
            {
                // Only required ports are counted; optional ports are ignored.
                if (!p.isOptional())
                {
                    inputPortNumber++;
                }
            }
        }
        if (outputPorts != null && !outputPorts.isEmpty())
        {
            if (!outputPorts.isEmpty())
            {
                for (Port p : outputPorts)
                {
                    if (!p.isOptional())
                    {
                        outputPortNumber++;
                    }
                }
            }
        }
        // True when exactly one side has a count. Example: 0 required inputs and 1 output gives a
        // source (true). Counts 1 and 1 give false, and 0 and 0 give false.
        return (inputPortNumber == 0 && outputPortNumber > 0) || (inputPortNumber > 0 && outputPortNumber == 0);
    }

    private void getSourceSinkStageNames(String dataflowLabel,
            DataflowVersionDefinition dataflowVersionDefinition,
            boolean overwritableOnly, List<String> sourcesinkNames)
            throws ValidationException, ExposureConfigurationException, DataflowConfigurationException
    {
        // An embedded stage with no child definition adds nothing.
        if (dataflowVersionDefinition != null)
        {
            addDataflowSourceSinkStageNames(dataflowLabel, dataflowVersionDefinition.getStages(), overwritableOnly,
                sourcesinkNames);
        }
    }

    private void getSubflowSourceSinkStageNames(String dataflowLabel, String dataflowName,
            boolean overwritableOnly, List<String> sourcesinkNames)
            throws ValidationException, ExposureConfigurationException, DataflowConfigurationException
    {
        // A subflow stage contributes the stages of the subflow's exposed version. If the subflow
        // is not exposed, it adds nothing.
        DataflowVersionDefinition dataflowVersionDefinition =
                (DataflowVersionDefinition) exposureConfigurationManager.getExposedEntity(
                dataflowName, EntityType.Dataflow);
        if (dataflowVersionDefinition != null)
        {
            addDataflowSourceSinkStageNames(dataflowLabel, dataflowVersionDefinition.getStages(), overwritableOnly,
                sourcesinkNames);
        }
    }

    private void addDataflowSourceSinkStageNames(String dataflowLabel,
            Set<DataflowStageDefinition> dataflowStageDefinitions,
            boolean overwritableOnly, List<String> sourcesinkNames)
            throws ValidationException, ExposureConfigurationException, DataflowConfigurationException
    {
        if (dataflowStageDefinitions != null && !dataflowStageDefinitions.isEmpty())
        {
            for (DataflowStageDefinition dataflowStageDefinition : dataflowStageDefinitions)
            {
                String stageLabel = dataflowStageDefinition.getLabel();
                // Labels of nested stages are joined with dots. Example: stage Reader inside
                // embedded stage E gives "E.Reader", and one more level gives "Outer.E.Reader".
                if (!StringUtils.isEmpty(dataflowLabel))
                {
                    stageLabel = dataflowLabel + "." + stageLabel;
                }
                // Branches are tested in order: embedded flow, then subflow, then source or sink.
                // A stage of the first two kinds is only searched inside and never listed itself.
                if (EMBEDDED_FLOW.equalsIgnoreCase(dataflowStageDefinition.getStageName()))
                {
                    getSourceSinkStageNames(stageLabel,
                        dataflowStageDefinition.getChildDataflowVersionDefinition(), overwritableOnly, sourcesinkNames);
                } else if (stageRuntimeProvider.isSubflowStage(dataflowStageDefinition.getStageName()))
                {
                    getSubflowSourceSinkStageNames(stageLabel, dataflowStageDefinition.getStageName(),
                            overwritableOnly, sourcesinkNames);
                } else if (isSourceSinkStage(dataflowStageDefinition))
                {
                    // With overwritableOnly, a source or sink is listed only if the runtime
                    // provider reports it as overwritable.
                    if (overwritableOnly)
                    {
                        if (stageRuntimeProvider.isOverwritableStage(dataflowStageDefinition))
                        {
                            sourcesinkNames.add(stageLabel);
                        }
                    } else
                    {
                        sourcesinkNames.add(stageLabel);
                    }
                }
            }
        }
    }
}
