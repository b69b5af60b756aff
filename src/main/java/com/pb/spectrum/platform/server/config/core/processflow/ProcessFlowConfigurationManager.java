package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.versioning.impl.VersionDescriptor;

import java.util.Collection;
import java.util.List;

import org.springframework.integration.annotation.Header;

public interface ProcessFlowConfigurationManager extends ProcessFlowConfigurationProvider {

    /**
     * Get the activity specified by name and type
     */
    ActivityMetadata getActivity(@Header("name") String name,
                                 String type);

    /**
     * Adds a new process flow version definition. Callers see ProcessFlowConfigurationException as
     * the only declared failure.
     */
    void addDefinition(ProcessFlowVersionDefinition definition)
            throws ProcessFlowConfigurationException;

    void deleteDefinition(String processFlowId)
            throws ProcessFlowConfigurationException;

    /**
     * Unlike addDefinition, this also declares ValidationException, so a rejected definition
     * reaches callers separately from configuration errors.
     */
    void updateDefinition(ProcessFlowVersionDefinition definition)
            throws ValidationException, ProcessFlowConfigurationException;

    /**
     * Lists the flows connected to the given activity, without unpublishing them.
     */
    List<ProcessFlowDescriptor> listConnectedProcessFlows(String activityName)
            throws ProcessFlowConfigurationException;

    List<ProcessFlowDescriptor> listAllDescriptors()
            throws ProcessFlowConfigurationException;

    /**
     * Unpublishes the flows connected to the given activity and reports them as strings.
     */
    List<String> unpublishConnectedProcessFlows(String activityName)
            throws ProcessFlowConfigurationException;

    /**
     * Same operation as unpublishConnectedProcessFlows, but it returns ProcessFlowDescriptor
     * entries instead of strings.
     */
    List<ProcessFlowDescriptor> unpublishConnectedProcessFlowsReturnDescriptors(String activityName)
            throws ProcessFlowConfigurationException;

    String getProcessFlowOptions(String processFlowId)
            throws ProcessFlowConfigurationException;

    /**
     * Export a process flow version as an XML string
     *
     * @param versionId the id of the process flow version to export
     * @return string the XML version of the flow
     */
    String exportProcessFlowByVersionId(String versionId)
            throws ProcessFlowConfigurationException;

    /**
     * Import a process flow definition given its XML representation
     *
     * @param processFlowXML          the process flow XML
     * @param replaceExistingProcess  if the process already exists, should it be replaced?
     * @return the imported process flow definition
     * @throws ProcessFlowConfigurationException when it is malformed
     */
    ProcessFlowVersionDefinition importProcessFlow(String processFlowXML, boolean replaceExistingProcess)
            throws ProcessFlowConfigurationException;

    /**
     * Import a process flow definition given its XML representation
     *
     * @param xml the process flow XML
     * @return the imported process flow definition
     * @throws ProcessFlowConfigurationException when it is malformed
     */
    ProcessFlowVersionDefinition importProcessFlow(String xml)
            throws ProcessFlowConfigurationException;


    /**
     * Checks out by id and returns the definition.
     */
    ProcessFlowVersionDefinition checkOut(String id)
            throws ProcessFlowConfigurationException;

    void checkIn(String processFlowId)
            throws ProcessFlowConfigurationException;

    /**
     * Exposing returns ValidationResults, while unexpose returns nothing.
     */
    ValidationResults expose(String versionId)
            throws ProcessFlowConfigurationException;

    void unexpose(String id)
            throws ProcessFlowConfigurationException;

    /**
     * Pairs with isProcessFlowExposed, which checks the same exposure state for a single id.
     */
    List<String> listExposedProcessFlows()
            throws ProcessFlowConfigurationException;

    boolean isProcessFlowExposed(String id)
            throws ProcessFlowConfigurationException;

    /**
     * Returns results rather than throwing for an invalid definition. The exception covers
     * configuration failures only.
     */
    ValidationResults validateDefinition(ProcessFlowVersionDefinition definition)
            throws ProcessFlowConfigurationException;


    Collection<ActivityMetadata> getActivities() throws ProcessFlowConfigurationException;

    /**
     * Returns true if and only if a process flow with processFlowId exists.
     */
    boolean processFlowExists(String processFlowId);

    Notification previewNotification(NotificationDefinition notifDef) throws NotificationConfigurationException;

    /**
     * Adding takes a Version but removal takes a VersionDescriptor, so the two calls do not accept
     * the same object.
     */
    void addVersion(Version version) throws ProcessFlowConfigurationException;

    void removeVersion(VersionDescriptor version) throws ProcessFlowConfigurationException;

    /**
     * Parses XML given as raw bytes, whereas importProcessFlow takes the XML as a String.
     */
    ProcessFlowVersionDefinition parseDataflowXML(byte[] xml)
            throws ProcessFlowConfigurationException;
}
