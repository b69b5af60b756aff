/*
 * Manages the lifecycle of process flow definitions and delegates storage to a persistence
 * manager, access rules to an ACL manager and publishing to an exposure manager. Callers create,
 * update, check out and in, delete, export, import and expose flows through the public methods.
 * Create and update copy audit fields onto the definition and save it, and the save can re-check
 * the flow out to a user. Import parses XML, either backs up and replaces an existing flow or adds
 * a new one, and can then commit and expose a version. When runtime activities are registered, the
 * connected flows' input and output slots are rebuilt and the activity-to-dataflow-version graph
 * edges are relinked.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.activity.ActivityTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessflowOptions;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.activity.persistence.ActivityPersistenceManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ActivityTypeInfo;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowExistsException;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ImportProcessFlowUnmarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowMarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowOptionsMarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowUnmarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.persistence.ProcessFlowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.impl.VersionDescriptor;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ProcessFlowConfigurationManager", description = "Process Flow Configuration Manager")
public class ProcessFlowConfigurationManagerImpl implements ProcessFlowConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowConfigurationManagerImpl.class);

    private static final String OBJECT_TYPE = "ProcessFlow";
    /**
     * Activity type string compared with ActivityMetadata.getType(); only activities of this type
     * get their edges to a dataflow version maintained in the graph on register and unregister.
     */
    private static final String JOB_TYPE   = "com.g1.dcg.server.processflow.activities.job.JobActivity";
    /**
     * All collaborators below are injected through the setters that follow and are used without
     * null checks, so each must be set before any operation that touches it.
     */
    private ProcessFlowPersistenceManager processFlowPersistenceManager;
    private ActivityPersistenceManager activityPersistenceManager;
    private AclConfigurationManager aclConfigurationManager;
    private Validator validator;
    private NotificationConfigurationProvider notificationConfigurationProvider;
    private JobRuntimeProvider jobRuntimeProvider;
    private ExposureConfigurationManager exposureConfigurationManager;
    private ProcessFlowRuntimeProvider processFlowRuntimeProvider;
    private ProcessFlowUnmarshaller processFlowUnmarshaller;
    private MetadataPersisterProvider metadataPersisterProvider;
    private ImportProcessFlowUnmarshaller importProcessFlowUnmarshaller;
    private GraphProvider graphProvider;

    public void setProcessFlowPersistenceManager(ProcessFlowPersistenceManager processFlowPersistenceManager) {
        this.processFlowPersistenceManager = processFlowPersistenceManager;
    }

    public void setActivityPersistenceManager(ActivityPersistenceManager activityPersistenceManager) {
        this.activityPersistenceManager = activityPersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        aclConfigurationManager = mgr;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider) {
        this.notificationConfigurationProvider = notificationConfigurationProvider;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager) {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
        this.jobRuntimeProvider = jobRuntimeProvider;
    }

    public void setProcessFlowRuntimeProvider(ProcessFlowRuntimeProvider provider) {
        this.processFlowRuntimeProvider = provider;
    }

    public void setProcessFlowUnmarshaller(ProcessFlowUnmarshaller processFlowUnmarshaller) {
        this.processFlowUnmarshaller = processFlowUnmarshaller;
    }

    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }

    public void setImportProcessFlowUnmarshaller(ImportProcessFlowUnmarshaller importProcessFlowUnmarshaller) {
        this.importProcessFlowUnmarshaller = importProcessFlowUnmarshaller;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    @SystemMethod
    public void start() {
        // Registers the two ACL types whose names appear in the @PreAuthorize expressions on this
        // class; the numeric arguments are passed through as given.
        aclConfigurationManager.registerType("Platform.ProcessFlow", 47, true);
        aclConfigurationManager.registerType("Platform.ProcessFlowExpose", 2, true);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#processDefinition.name", objectType = "ProcessFlow", tags = {"Configuration", "ProcessFlow"})
    public void addDefinition(ProcessFlowVersionDefinition processDefinition) throws ProcessFlowConfigurationException {

        // Rejected here rather than deeper because the next lines dereference the definition to
        // stamp its id and audit fields.
        if (processDefinition == null) {
            throw new ProcessFlowConfigurationException("Cannot create a null process");
        }
        // A caller-supplied id is kept; only a missing one gets a fresh random UUID.
        if (processDefinition.getId() == null) {
            processDefinition.setId(UUID.randomUUID().toString());
        }
        String user = getCurrentUser();
        // Without a logged-in user the audit fields and the initial check-out are attributed to
        // the literal "system".
        if(user == null){
            user="system";
        }
        // One Date instance is used for both created and last-modified, so a new flow starts with
        // equal timestamps.
        Date date = new Date();

        processDefinition.setCreatedBy(user);
        processDefinition.setCreatedDate(date);

        processDefinition.setLastModifiedBy(user);
        processDefinition.setLastModifiedDate(date);

        try {
            // The user is passed as the check-out user, so a newly added flow is saved already
            // checked out to its creator and must be checked in before anyone else can edit it.
            add(processDefinition, user);
        }
        catch(final ValidationException ve) {
            // Validation failures are wrapped so that this method only declares
            // ProcessFlowConfigurationException.
            throw new ProcessFlowConfigurationException(ve);
        }
    }

    @Override
    @ManagedOperation(description = "Delete a Process Flow")
    @ManagedOperationParameter(name = "processId", description = "Process Flow ID")
    @Transactional
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#processId", objectType = "ProcessFlow", tags = {"Configuration", "ProcessFlow"})
    public void deleteDefinition(final String processId) throws ProcessFlowConfigurationException {
        // Deleting an id that has no current definition is not an error; delete only logs it.
        delete(processId);
    }


    @ManagedOperation
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'READ')")
    public ProcessFlowVersionDefinition getDefinition(final String processId) throws ProcessFlowConfigurationException {
        // Can return null when no current definition exists for the id, which delete and checkOut
        // test for.
        return processFlowPersistenceManager.loadCurrent(processId);
    }


    @Override
    @Transactional
    @PreAuthorize("hasPermission(#processFlowVersionDefinition.name, 'Platform.ProcessFlow', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#processFlowVersionDefinition.name", objectType = "ProcessFlow", tags = {"Configuration", "ProcessFlow"})
    public void updateDefinition(final ProcessFlowVersionDefinition processFlowVersionDefinition) throws ValidationException, ProcessFlowConfigurationException {
            updateProcessFlow(processFlowVersionDefinition, true);
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.ProcessFlow', 'READ')")
    public List<ProcessFlowDescriptor> listConnectedProcessFlows(final String activityName) throws ProcessFlowConfigurationException {
        // Spring's @PostFilter drops from the returned list every descriptor whose name the caller
        // lacks READ permission on.
        return processFlowPersistenceManager.listConnectedDescriptors(activityName);
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.ProcessFlow', 'READ')")
    public List<ProcessFlowDescriptor> listAllDescriptors() throws ProcessFlowConfigurationException {
        return processFlowPersistenceManager.listDescriptors();
    }

    @Override
    @ManagedOperation(description = "Unpublish all process flows connected to this activity")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "activityName", description = "Name of connected activity")})
    @Transactional
    public List<String> unpublishConnectedProcessFlows(final String activityName) throws ProcessFlowConfigurationException {
        // Despite the operation's description, the returned list holds only the names of flows
        // that failed to unexpose; an empty list means every connected flow was unpublished.
        List<String> problemPFs = new ArrayList<>();
        List<ProcessFlowDescriptor> descriptors = unpublishConnectedProcessFlowsReturnDescriptors(activityName);

        // For example, three connected flows where the second fails to unexpose yield a
        // one-element list with that flow's name.
        for (ProcessFlowDescriptor descriptor : descriptors) {
            problemPFs.add(descriptor.getName());
        }

        return problemPFs;
    }


    @Override
    public List<ProcessFlowDescriptor> unpublishConnectedProcessFlowsReturnDescriptors(final String activityName) throws ProcessFlowConfigurationException {
        // Goes through the permission-filtered listing, so flows the caller cannot read are never
        // unexposed here.
        List<ProcessFlowDescriptor> connectedPFs = listConnectedProcessFlows(activityName);
        List<ProcessFlowDescriptor> problemsPFs = new ArrayList<>();

        for (ProcessFlowDescriptor connectedPF : connectedPFs) {
            // Each flow is tried on its own so one failure does not stop the rest; failures are
            // only logged at debug level and collected.
            try {
                unexpose(connectedPF.getName());
            } catch(Exception e) {
                problemsPFs.add(connectedPF);
                logger.debug("Exception unpublishing process flow " + connectedPF.getId(), e);
            }
        }

        return problemsPFs;
    }

    @Override
    public String getProcessFlowOptions(final String processFlow) throws ProcessFlowConfigurationException {
        try {
            ProcessFlowVersionDefinition processFlowVersionDefinition = processFlowPersistenceManager.loadCurrent(processFlow);
            // A missing flow yields an empty string rather than an error or an empty XML document.
            if (processFlowVersionDefinition == null) {
                return "";
            }

            ProcessflowOptions options = new ProcessflowOptions();


            for (ProcessFlowActivityDefinition activity : processFlowVersionDefinition.getActivities()) {

                List<ActivityInterfaceLocation> inputs = new ArrayList<>();
                List<ActivityInterfaceLocation> outputs = new ArrayList<>();
                // Job streams of the activity are keyed by stage name, and each location below is
                // looked up in this map by its own name.
                Map<String, StageStreamLocation> streamLocations = convert(jobRuntimeProvider.getJobStreams(activity.getActivityName()));

                if (activity.getInputs() != null) {
                    for (ActivityInterfaceLocation loc : activity.getInputs()) {
                        // Only concrete locations are reported; any other
                        // ActivityInterfaceLocation type is skipped entirely.
                        if (loc instanceof ConcreteActivityLocation) {
                            // A location that already has a target keeps it; an unset one is
                            // filled from the matching job stream, and left unset when none
                            // matches.
                            if (loc.getLocation() == null) {
                                StageStreamLocation matchingLocation = streamLocations.get(loc.getName());
                                if (matchingLocation != null) {
                                    // This mutates the location objects of the loaded definition
                                    // itself, setting the stage name as id and the stream URL as
                                    // url.
                                    StreamDataSourceLocation dataSourceLocation = new StreamDataSourceLocation();
                                    dataSourceLocation.setId(matchingLocation.getStageName());
                                    dataSourceLocation.setUrl(matchingLocation.getStreamURL());
                                    ((ConcreteActivityLocation)loc).setLocation(dataSourceLocation);
                                }
                            }
                            inputs.add(loc);
                        }
                    }
                }
                if (activity.getOutputs() != null) {
                    // Same treatment as the inputs above, applied to the activity's outputs.
                    for (ActivityInterfaceLocation loc : activity.getOutputs()) {
                        if (loc instanceof ConcreteActivityLocation) {
                            if (loc.getLocation() == null) {
                                StageStreamLocation matchingLocation = streamLocations.get(loc.getName());
                                if (matchingLocation != null) {
                                    StreamDataSourceLocation dataSourceLocation = new StreamDataSourceLocation();
                                    dataSourceLocation.setId(matchingLocation.getStageName());
                                    dataSourceLocation.setUrl(matchingLocation.getStreamURL());
                                    ((ConcreteActivityLocation)loc).setLocation(dataSourceLocation);
                                }
                            }
                            outputs.add(loc);
                        }
                    }

                }
                // Activities with no concrete inputs and no concrete outputs are left out of the
                // options; when either list is non-empty both are recorded under the activity
                // label, one possibly empty.
                if ((inputs.size() > 0) || (outputs.size() > 0)) {
                    options.setInputs(activity.getLabel(), inputs);
                    options.setOutputs(activity.getLabel(), outputs);
                }
            }

            // Options are marshalled into a fresh DOM document and serialized to an XML string.
            ProcessFlowOptionsMarshaller marshaller = new ProcessFlowOptionsMarshaller();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            marshaller.marshall(options, document);
            return XMLUtil.asXML(document);

        } catch (Exception e) {
            // Any failure, including stream lookup or XML building, surfaces as a
            // ProcessFlowConfigurationException.
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation(description = "Export Process Flow as XML string")
    @ManagedOperationParameter(name = "processFlowID", description = "ID of Process Flow to export")
    @Transactional
    public String exportProcessFlowByVersionId(String versionId) throws ProcessFlowConfigurationException {
        ProcessFlowVersionDefinition processFlowVersionDefinition = processFlowPersistenceManager.loadVersion(versionId);
        // The exposed flag is exported along with the definition so that an import can re-expose
        // the flow.
        boolean exposed = processFlowPersistenceManager.isVersionExposed(versionId);
        return exportProcessFlow(processFlowVersionDefinition, exposed);
    }

    @Transactional
    public String exportProcessFlow(final ProcessFlowVersionDefinition processFlow) throws ProcessFlowConfigurationException {
        // Exports are always marked as not exposed through this overload.
        return exportProcessFlow(processFlow, false);
    }

    @Override
    @ManagedOperation(description = "Import a process flow from XML")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "processFlowXML", description = "XML representation of exported Process Flow"),
            @ManagedOperationParameter(name = "updateIfExists", description = "Replace the process flow if it exists")})
    public ProcessFlowVersionDefinition importProcessFlow(final String processFlowXML, final boolean updateIfExists) throws ProcessFlowConfigurationException {
        try {
            // The XML is parsed to a DOM and unmarshalled into the flow plus its exposed flag
            // before the import rules are applied.
            Document document = XMLUtil.createDocument(new StringReader(processFlowXML));
            ImportedProcessflow importedProcessflow = importProcessFlowUnmarshaller.unmarshall(document);
            return importProcessFlow(importedProcessflow, updateIfExists);
        } catch (ProcessFlowConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation(description = "Import a process flow from XML")
    @ManagedOperationParameter(name = "processFlowXML", description = "XML representation of exported Process Flow")
    public ProcessFlowVersionDefinition importProcessFlow(final String processFlowXML) throws ProcessFlowConfigurationException {
        // Defaults to replacing an existing flow of the same name.
        return importProcessFlow(processFlowXML, true);
    }

    @Transactional
    @PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'WRITE')")
    private void updateProcessFlow(final ProcessFlowVersionDefinition processDefinition, final boolean requiresCheckout) throws ValidationException, ProcessFlowConfigurationException {
        // Shared by updateDefinition, with check-out enforced, and by import, which replaces a
        // flow without a check-out.
        if (processDefinition == null) {
            throw new ProcessFlowConfigurationException("Cannot update a null process");
        }

        // Flows are identified by name; the update never creates a missing flow.
        if (! processFlowPersistenceManager.exists(processDefinition.getName())) {
            throw new ProcessFlowConfigurationException("Process Flow does not exist. Update failed: " + processDefinition.getName());
        }

        ProcessFlowDescriptor processFlowDescriptor = processFlowPersistenceManager.loadCurrentDescriptor(processDefinition.getName());
        // The stored id overwrites whatever id the caller supplied, so an update cannot change a
        // flow's identity.
        processDefinition.setId(processFlowDescriptor.getId());

        String currentUser = getCurrentUser();
        // With check-out required, the flow must be checked out and to the current user; otherwise
        // the update is refused before anything is written.
        if (requiresCheckout) {
            String checkedOutUser = processFlowPersistenceManager.getCheckedOutUser(processDefinition.getName());
            if (checkedOutUser == null) {
                throw new ProcessFlowConfigurationException("Process flow is not checked out. Check-in failed.");
            } else {
                if (! checkedOutUser.equals(currentUser)) {
                    throw new ProcessFlowConfigurationException("Process flow currently checked out to " + checkedOutUser);
                }
            }
        }

        // Creation audit fields are taken from the stored descriptor so an update cannot rewrite
        // who created the flow or when.
        processDefinition.setCreatedBy(processFlowDescriptor.getCreatedBy());
        processDefinition.setCreatedDate(processFlowDescriptor.getCreatedDate());

        processDefinition.setLastModifiedBy(currentUser);
        processDefinition.setLastModifiedDate(new Date());

        // When check-out was required, the flow is re-checked out to the current user after
        // saving; otherwise no check-out is applied.
        persistProcessFlow(processDefinition, requiresCheckout?currentUser:null);

    }

    @Transactional
    @PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'WRITE')")
    private void updateActivityDefinition(final ProcessFlowVersionDefinition processDefinition) throws ValidationException, ProcessFlowConfigurationException {
        if (processDefinition == null) {
            throw new ProcessFlowConfigurationException("Cannot update a null process");
        }

        String currentUser = getCurrentUser();
        // Loaded by name; the flows passed in come from listConnected, so they are expected to
        // exist.
        ProcessFlowDescriptor persistentDefinition = processFlowPersistenceManager.loadCurrentDescriptor(processDefinition.getName());

        processDefinition.setCreatedBy(persistentDefinition.getCreatedBy());
        processDefinition.setCreatedDate(persistentDefinition.getCreatedDate());

        processDefinition.setLastModifiedBy(currentUser);
        processDefinition.setLastModifiedDate(new Date());
        // Whoever had the flow checked out before the save is read back and passed on, so
        // persistProcessFlow re-applies that check-out; if nobody had it, none is applied.
        String checkOutUser = processFlowPersistenceManager.getCheckedOutUser(processDefinition.getName());
        persistProcessFlow(processDefinition, checkOutUser);
    }


    @Override
    @Transactional
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'WRITE') || " +
            "hasPermission(#processId, 'Platform.ProcessFlowExpose', 'WRITE')")
    public ProcessFlowVersionDefinition checkOut(String processId) throws ProcessFlowConfigurationException {

        // Bounds the load loop below to at most two attempts before giving up.
        int MAX_RETRIES = 2;

        ProcessFlowVersionDefinition processFlow = null;
        int retries = 0;
        // Loading stops at the first non-null result; two null results in a row make the check-out
        // fail.
        while (processFlow == null && retries < MAX_RETRIES) {
            processFlow = processFlowPersistenceManager.loadCurrent(processId);
            retries++;
        }
        if (processFlow == null) {
            throw new ProcessFlowConfigurationException("Unable to checkout process flow " + processId);
        }
        String currentUser = getCurrentUser();
        // Check-out is recorded by id for the current user; this method does not test whether
        // another user already holds it.
        processFlowPersistenceManager.checkOut(processId, currentUser);
        if(logger.isTraceEnabled()) {
            logger.trace("Process flow " + processFlow.getId() + " checked out by " + currentUser);
        }
        return processFlow;
    }

    @Override
    @ManagedOperation(description = "Check in a Process Flow")
    @ManagedOperationParameter(name = "processId", description = "Process Flow ID")
    @Transactional
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'WRITE') || " +
            "hasPermission(#processId, 'Platform.ProcessFlowExpose', 'WRITE')")
    public void checkIn(String processId) throws ProcessFlowConfigurationException {
        String currentUser = getCurrentUser();
        String checkedOutUser = processFlowPersistenceManager.getCheckedOutUser(processId);
        // Only the user holding the check-out may check the flow in; a flow that is not checked
        // out cannot be checked in either.
        if (checkedOutUser == null) {
            throw new ProcessFlowConfigurationException("Process flow is not checked out. Check-in failed.");
        } else {
            if (! checkedOutUser.equals(currentUser)) {
                throw new ProcessFlowConfigurationException("Process flow currently checked out to " + checkedOutUser);
            } else {
                processFlowPersistenceManager.checkIn(processId, false);
                if (logger.isTraceEnabled()) {
                    logger.trace("Process flow " + processId + " checked in by " + currentUser);
                }
            }

        }
    }


    @Override
    @PreAuthorize("hasDefaultPermission('Platform.ProcessFlowExpose', 'WRITE')")
    @Transactional
    public ValidationResults expose(final String versionId) throws ProcessFlowConfigurationException {
        // Thrown before the try block, so a null id surfaces as an IllegalArgumentException rather
        // than being wrapped.
        if (versionId == null) {
            throw new IllegalArgumentException("versionId cannot be null");
        }
        try {

            ProcessFlowVersionDefinition processFlowVersionDefinition = processFlowPersistenceManager.loadVersion(versionId);
            // The version's name is passed as the flow id used for the exposure lookup.
            return doExpose(versionId, processFlowVersionDefinition.getName(), processFlowVersionDefinition);
        } catch(Exception e) {
            // Every failure, including a missing version or a failed unexpose, surfaces as a
            // ProcessFlowConfigurationException.
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Expose", exceptionConvertsToError = true, objectId = "#processFlowId", objectType = "ProcessFlow", tags = {"Configuration", "ProcessFlow"})
    private ValidationResults doExpose(final String versionId, String processFlowId, final ProcessFlowVersionDefinition processFlowVersionDefinition) throws Exception{
        // Validation runs first; on failure nothing changes and the failing results are returned
        // to the caller.
        ValidationResults results = validateDefinition(processFlowVersionDefinition);
        if (results.isSuccess()) {
            boolean isEntityExposed = isProcessFlowExposed(processFlowId);
            // An existing exposure of the flow is removed, using the definition's entity id,
            // before the requested version is exposed.
            if (isEntityExposed) {
                unexpose(processFlowVersionDefinition.getEntityId());
            }
            processFlowPersistenceManager.expose(versionId);
        }
        return results;
    }

    @Override
    public boolean isProcessFlowExposed(final String processFlowId) throws ProcessFlowConfigurationException {
        try {
            // Exposure state is held by the exposure manager under the ProcessFlow entity type,
            // not by the persistence manager.
            return exposureConfigurationManager.isEntityExposed(processFlowId, EntityType.ProcessFlow);
        } catch(ExposureConfigurationException e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasDefaultPermission('Platform.ProcessFlowExpose', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Unexpose", exceptionConvertsToError = true, objectId = "#processEntityId", objectType = "ProcessFlow", tags = {"Configuration", "ProcessFlow"})
    public void unexpose(final String processEntityId) throws ProcessFlowConfigurationException {
        // Checked before the try block, so a null id surfaces as an IllegalArgumentException.
        if (processEntityId == null) {
            throw new IllegalArgumentException("processId cannot be null");
        }
        try {
            exposureConfigurationManager.unexpose(processEntityId, EntityType.ProcessFlow);
        } catch(ExposureConfigurationException e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Override
    @PostFilter("hasPermission(filterObject, 'Platform.ProcessFlow', 'READ')")
    public List<String> listExposedProcessFlows() throws ProcessFlowConfigurationException {
        List<String> exposedProcessFlows = new ArrayList<>();
        try {
            Collection<ExposedEntityDescriptor> exposedPFs = exposureConfigurationManager.listExposedEntityDescriptors(EntityType.ProcessFlow);
            for (ExposedEntityDescriptor pf : exposedPFs) {
                exposedProcessFlows.add(pf.getEntityId());
            }
            return exposedProcessFlows;
        } catch (ExposureConfigurationException e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @Override
    public Collection<ActivityMetadata> getActivities() throws ProcessFlowConfigurationException {
        // Callers get a read-only view; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableCollection(processFlowRuntimeProvider.listAllActivities());
    }

    @Override
    @ManagedOperation
    public ActivityMetadata getActivity(String name, String type) {
        return processFlowRuntimeProvider.getActivity(name, type);
    }

    private ProcessFlowVersionDefinition importProcessFlow(ImportedProcessflow importedProcessflow, boolean updateIfExists) throws ProcessFlowConfigurationException, VersionConfigurationException, ValidationException {

        // Rejects an existing name when replacement is not allowed, before anything is written.
        if(!updateIfExists && processFlowExists(importedProcessflow.getName())) {
            throw new ProcessFlowConfigurationException("Process flow already exists.");
        }

        // Replacing: the current definition is first committed as a backup version stamped with
        // the current date, then overwritten without requiring a check-out.
        if (processFlowExists(importedProcessflow.getName()) && updateIfExists) {
            ProcessFlowVersionDefinition processFlowVersionDefinition = getDefinition(importedProcessflow.getName());
            processFlowVersionDefinition.setCreatedDate(new Date());
            commit(processFlowVersionDefinition, "Backed up " + new Date(), "Backup existing Process Flow due to import");
            updateProcessFlow(importedProcessflow.getProcessFlow(), false);
        }
        else {
            // New flow: addDefinition leaves it checked out to the current user, so it is checked
            // straight back in.
            addDefinition(importedProcessflow.getProcessFlow());
            checkIn(importedProcessflow.getName());
        }

        // Exposure happens only when the export marked the flow as exposed and it is not already
        // exposed under its name.
        boolean expose = importedProcessflow.isExposed() && !isProcessFlowExposed(importedProcessflow.getName());
        if (expose) {
            importedProcessflow.getProcessFlow().setCreatedDate(new Date());
            // The imported definition is committed as a new version and exactly that version id is
            // exposed.
            String versionId = commit(importedProcessflow.getProcessFlow(), "Imported " + new Date(), "Process Flow imported and exposed");
            expose(versionId);
        }
        return importedProcessflow.getProcessFlow();
    }

    @Transactional
    public void activityRegistered(ActivityMetadata metadata, boolean isUpdate) throws ProcessFlowConfigurationException {
        // On update, connected flows are rewritten before the activity type is saved.
        if (isUpdate) {
            updateProcessFlowActivities(metadata);
        }

        logger.debug("Adding persistent activity: {}", metadata.getName());
        ActivityTypeDefinition activityTypeDefinition = new ActivityTypeDefinition(metadata.getName());
        // The activity type record is saved on every registration, including updates.
        activityPersistenceManager.save(activityTypeDefinition);

        if(JOB_TYPE.equals(metadata.getType())) {
            // Existing edges are removed before linking, so a job activity ends up linked to the
            // dataflow version given by its job version id.
            removeRelationshipActivityDataflowVersion(metadata.getName());
            addRelationshipActivityDataflowVersion(metadata.getName(), metadata.getJobVersionId());
        }

        // Every metadata persister gets the new activity type's id and name after the save.
        callAllPersisters(activityTypeDefinition);
    }


    @Transactional
    public void activityUnregistered(ActivityMetadata metadata, boolean deleted) throws ProcessFlowConfigurationException {
        // When deleted is set, only the persistent activity record is removed; the graph edges are
        // touched only on the non-deleted path for job activities.
        if(deleted){
            logger.debug("Removing persistent activity: {}", metadata.getName());
            activityPersistenceManager.delete(metadata.getName());
        }else if(JOB_TYPE.equals(metadata.getType())) {
            removeRelationshipActivityDataflowVersion(metadata.getName());
        }
    }

    @Transactional
    private void updateProcessFlowActivities(ActivityMetadata metadata) throws ProcessFlowConfigurationException {
        // Every flow version connected to the activity has its slots rebuilt and is saved again;
        // the first validation failure aborts the loop as a ProcessFlowConfigurationException.
        List<ProcessFlowVersionDefinition> listVersions = processFlowPersistenceManager.listConnected(metadata.getName());
        for (ProcessFlowVersionDefinition processFlowVersionDefinition : listVersions) {
            updateProcessFlowActivity(processFlowVersionDefinition, metadata);

            try {
                updateActivityDefinition(processFlowVersionDefinition);
            } catch(ValidationException e) {
                throw new ProcessFlowConfigurationException(e);
            }
        }
    }

    private void removeRelationshipActivityDataflowVersion(final String activityName){
        logger.debug("Remove activity links to exposed dataflow: {}", activityName);
        Graph graph = graphProvider.getGraph();

        // Matches the named activity vertex, any edge labelled activityDataflow or
        // dataflowActivity in either direction, and a DataflowVersion vertex at its other end,
        // returning the edges.
        GraphStatement graphStatement = graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("n0", "platform_Activity")
                        .vertexProperties(Property.eq("name",activityName))
                        .relatesTo(Direction.BOTH, "n1", "activityDataflow", "dataflowActivity")
                        .vertex("n2", "platform_DataflowVersion"))
                .with(Results.alias("n1"))
                .returnValue(Results.alias("n1"));

        GraphResult result = graph.execute(graphStatement);
        // An activity with no such edges leaves the graph unchanged.
        if(result.isEmpty()){
            return;
        }
        List<Edge> edges = result.get("n1", Edge.class);
        // Each edge found is removed individually through the graph.
        for(Edge edge : edges){
            graph.remove(edge);
        }
    }

    private void addRelationshipActivityDataflowVersion(final String activityName, final String jobVersionId){
        logger.debug("Adding activity link to exposed dataflow: {}", activityName);
        Graph graph = graphProvider.getGraph();
        // Merges the forward edge from the activity vertex to the dataflow version vertex whose id
        // equals jobVersionId.
        GraphStatement graphStatement = graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("n0", "platform_Activity")
                        .vertexProperties(Property.eq("name",activityName)))
                .match(Criteria.match("n3", "platform_DataflowVersion")
                        .vertexProperties(Property.eq("id",jobVersionId)))
                .with(Results.alias("n0"), Results.alias("n3"))
                .merge("n0", "activityDataflow", "n3");

        graph.execute(graphStatement);

        logger.debug("Adding activity link from exposed dataflow: {}", activityName);
        // Merges the reverse edge from the dataflow version back to the activity, so the link can
        // be found from either side, as the removal query's Direction.BOTH match expects.
        graphStatement = graphProvider.getGraphStatementBuilder()
                .match(Criteria.match("n0", "platform_Activity")
                        .vertexProperties(Property.eq("name",activityName)))
                .match(Criteria.match("n3", "platform_DataflowVersion")
                        .vertexProperties(Property.eq("id",jobVersionId)))
                .with(Results.alias("n0"), Results.alias("n3"))
                .merge("n3", "dataflowActivity", "n0");

        graph.execute(graphStatement);
    }

    @SystemMethod
    private void callAllPersisters(ActivityTypeDefinition activityTypeDefinition) {
        // Persisters are looked up for ActivityTypeInfo with the "*" argument; each one receives
        // the same info object.
        List<MetadataPersister<ActivityTypeInfo>> metadataPersisters = metadataPersisterProvider.getMetadataPersisters(ActivityTypeInfo.class, "*");
        ActivityTypeInfo activityTypeInfo = new ActivityTypeInfo(activityTypeDefinition.getId(), activityTypeDefinition.getName());
        metadataPersisters.forEach(persister -> persister.persist(activityTypeInfo));
    }


    private void updateProcessFlowActivity(ProcessFlowVersionDefinition pflowDefinition, ActivityMetadata metadata) {
        // Every activity in the flow whose activity name matches the registered one gets rebuilt
        // inputs and outputs; other activities are untouched.
        for (ProcessFlowActivityDefinition activityDef : pflowDefinition.getActivities()) {
            if (activityDef.getActivityName().equals(metadata.getName())) {

                // the updated set of locations
                activityDef.setInputs(getUpdatedActivityLocations(metadata.getActivityInterface().getInputs(),
                        activityDef.getInputs()));
                activityDef.setOutputs(getUpdatedActivityLocations(metadata.getActivityInterface().getOutputs(),
                        activityDef.getOutputs()));

            }
        }
    }


    /**
     * Rebuilds a slot list to follow the order and names of the activity's metadata.
     */
    private ActivityInterfaceLocation[] getUpdatedActivityLocations(List<ActivityLocationMetadata> currentMetadata,
                                                                    ActivityInterfaceLocation[] currentLocations) {

        // Existing locations keyed by name; a null array counts as empty, and two locations with
        // the same name make Collectors.toMap throw IllegalStateException.
        Map<String, ActivityInterfaceLocation> locationMap = Arrays.stream(currentLocations == null
                ? new ActivityInterfaceLocation[0] : currentLocations).collect(
                Collectors.toMap(ActivityInterfaceLocation::getName, location -> location));

        List<ActivityInterfaceLocation> newLocations = new ArrayList<>();

        // Example: metadata names A, B, C and existing locations A, D give A (the existing
        // object), then new empty locations B and C; D is dropped.
        for (ActivityLocationMetadata locationMetadata : currentMetadata) {
            if (locationMap.containsKey(locationMetadata.getName())) {
                newLocations.add(locationMap.get(locationMetadata.getName()));
            } else {
                // new empty location
                ConcreteActivityLocation newLoc = new ConcreteActivityLocation();
                // Each new slot gets a random id and carries only its name, with no target
                // location.
                newLoc.setId(UUID.randomUUID().toString());
                newLoc.setName(locationMetadata.getName());
                newLocations.add(newLoc);
            }
        }

        return newLocations.toArray(new ActivityInterfaceLocation[newLocations.size()]);
    }


    /**
     * Synchronized so the existence check and the save run under this instance's lock, and two
     * concurrent adds through this instance cannot both pass the check.
     */
    private synchronized void add(ProcessFlowVersionDefinition processDefinition, final String checkOutUser) throws ValidationException, ProcessFlowConfigurationException {
        if (processFlowExists(processDefinition.getName())) {
            throw new ProcessFlowExistsException(processDefinition.getName());
        }
        persistProcessFlow(processDefinition, checkOutUser);
        // An ACL entry for the flow's name is created only after the save succeeded.
        aclConfigurationManager.createAce("Platform.ProcessFlow", processDefinition.getName());
    }

    private void persistProcessFlow(ProcessFlowVersionDefinition processFlowVersionDefinition, final String checkOutUser) {
        // Saving always comes first; a null checkOutUser leaves the check-out untouched.
        processFlowPersistenceManager.saveCurrent(processFlowVersionDefinition);
        if (checkOutUser != null) {
            processFlowPersistenceManager.checkOut(processFlowVersionDefinition.getName(), checkOutUser);
        }
    }

    private ProcessFlowVersionDefinition delete(final String processId) throws ProcessFlowConfigurationException {
        ProcessFlowVersionDefinition deletedDefinition = processFlowPersistenceManager.loadCurrent(processId);
        if (deletedDefinition == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Process Flow " + processId + " not found.");
            }
        } else {
            // The flow is checked out to the current user before removal, then its ACL entry is
            // deleted and any exposure removed.
            processFlowPersistenceManager.checkOut(processId, getCurrentUser());
            processFlowPersistenceManager.remove(processId);
            aclConfigurationManager.deleteAce("Platform.ProcessFlow", processId);
            unexpose(processId);
        }

        // Returns the removed definition, or null when none existed.
        return deletedDefinition;
    }


    @Override
    @ManagedOperation(description = "Checks if process flow already exists")
    @ManagedOperationParameter(name = "processId", description = "Process Flow Name")
    public boolean processFlowExists(final String processId) {
        return processFlowPersistenceManager.exists(processId);
    }


    @Override
    public Notification previewNotification(NotificationDefinition notificationDefinition) throws NotificationConfigurationException {
        // Each template parameter maps to an upper-case placeholder token, so the preview shows
        // where each runtime value would appear.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("processFlowId", "PROCESS_FLOW_ID");
        parameters.put("processFlowName", "PROCESS_FLOW_NAME");
        parameters.put("username", "USERNAME");
        parameters.put("status", "STATUS");
        parameters.put("startTime", "START_TIME");
        parameters.put("endTime", "END_TIME");
        parameters.put("comments", "COMMENTS");
        parameters.put("activities", "ACTIVITIES");

        return notificationConfigurationProvider.previewNotification(notificationDefinition.getSubjectTemplate(), notificationDefinition.getMessageTemplate(), notificationDefinition.getDestinations(), parameters);
    }


    @Override
    public void addVersion(Version version) throws ProcessFlowConfigurationException {
        // Only a null version is rejected; any other version returns without further action here.
        if (version == null) {
            throw new ProcessFlowConfigurationException("Cannot update a null versions");
        }
    }

    @Override
    public void removeVersion(VersionDescriptor version) throws ProcessFlowConfigurationException {
        if (version == null) {
            throw new ProcessFlowConfigurationException("Cannot remove a null versions");
        }
    }


    @Override
    public ProcessFlowVersionDefinition parseDataflowXML(byte[] bytes) throws ProcessFlowConfigurationException {
        try {
            // Unmarshalling failures of any kind are wrapped into
            // ProcessFlowConfigurationException.
            return processFlowUnmarshaller.unmarshal(bytes);
        } catch (Exception e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    @ManagedOperation(description = "Validate a process flow")
    @ManagedOperationParameter(name = "processId", description = "Process Flow ID")
    public ValidationResults validateDefinition(final String processId) throws ProcessFlowConfigurationException {
        // Resolved through getDefinition, which can return null for an unknown id.
        ProcessFlowVersionDefinition def = getDefinition(processId);
        return validateDefinition(def);
    }

    @Override
    public ValidationResults validateDefinition(final ProcessFlowVersionDefinition processFlow) {
        return validator.validate(processFlow);
    }

    private String commit(final ProcessFlowVersionDefinition processFlowVersionDefinition, final String name, final String comment) {
        // The version name and comment are written onto the definition itself before it is stored
        // as a new version; the returned string is the version id that import passes to expose.
        processFlowVersionDefinition.setVersionName(name);
        processFlowVersionDefinition.setVersionComment(comment);
        return processFlowPersistenceManager.addVersion(processFlowVersionDefinition);
    }


    private String exportProcessFlow(ProcessFlowVersionDefinition processFlow, boolean exposed) throws ProcessFlowConfigurationException {
        if (processFlow == null) {
            throw new ProcessFlowConfigurationException("null process flow passed in.");
        }
        // Blank or whitespace-only names are rejected before any XML is built.
        if ((processFlow.getName() == null) || (processFlow.getName().trim().length() == 0)) {
            throw new ProcessFlowConfigurationException("Process Flow must have a valid name before exporting.");
        }
        try {
            ImportedProcessflow importedProcessflow = new ImportedProcessflow();
            importedProcessflow.setExposed(exposed);
            importedProcessflow.setProcessFlow(processFlow);
            Marshaller<ImportedProcessflow> pflowMarshaller = new ProcessFlowMarshaller();
            Document document = XMLUtil.createDocument();
            pflowMarshaller.marshall(importedProcessflow, document);
            // The output starts with an XML comment recording export time, user and local host
            // name; a failed host lookup is wrapped like any other error.
            return "<!--Exported " + new Date() + " by " + getCurrentUser() + " from " + InetAddress.getLocalHost().getHostName() + "-->" +
                    XMLUtil.asXML(document);
        } catch (Exception e) {
            throw new ProcessFlowConfigurationException(e);
        }
    }

    private String getCurrentUser() {
        // Can be null when nobody is logged in, which addDefinition replaces with "system".
        return SecurityHelper.getLoggedInUsername();
    }

    private Map<String, StageStreamLocation> convert(List<StageStreamLocation> locations) {
        // Returns an empty map for a null list; when two locations share a stage name the later
        // one wins.
        Map<String, StageStreamLocation> locationMap = new HashMap<>();
        if (locations != null) {
            for (StageStreamLocation location : locations) {
                locationMap.put(location.getStageName(), location);
            }
        }
        return locationMap;
    }

}
