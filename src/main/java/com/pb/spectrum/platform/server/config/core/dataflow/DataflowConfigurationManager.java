/*
 * Declares the operations over stored dataflows. Most of them are addressed by dataflow name,
 * while export and expose can also take a version id. Import has three forms: raw XML bytes
 * through parseDataflowXML, XML text, or an ImportedDataflow that already carries its exposed
 * flag. Each import form that takes updateIfExists leaves the existing-name case to that flag. The
 * where-used queries answer by stage name or by report template name, either as plain name sets or
 * as DataflowDescriptor lists.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stored dataflows: storage, check-out, validation, exposure, import/export and where-used queries.
 */
public interface DataflowConfigurationManager {
    boolean dataflowExists(String dataflowName);

    /**
     * addDataflow and updateDataflow both declare ValidationException besides
     * DataflowConfigurationException, so validation failures arrive as a separate type from
     * storage failures.
     */
    void addDataflow(DataflowVersionDefinition dataflow) throws ValidationException, DataflowConfigurationException;

    DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException;

    /**
     * This form takes XML text and returns the definition it produced. The overload below takes an
     * ImportedDataflow, returns nothing, and may also fail with version or exposure errors.
     */
    DataflowVersionDefinition importDataflow(String dataflowXML, boolean updateIfExists)
            throws DataflowConfigurationException;

    void importDataflow(ImportedDataflow importedDataflow, boolean updateIfExists)
            throws ValidationException, DataflowConfigurationException, VersionConfigurationException,
            ExposureConfigurationException;

    /**
     * Export is addressed either by version id or by dataflow name. The name form also has an
     * overload that takes an exposed flag.
     */
    String exportDataflowByVersionId(String versionId) throws DataflowConfigurationException;

    String exportDataflowByID(String dataflowName) throws DataflowConfigurationException;

    String exportDataflowByID(String dataflowName, boolean exposed) throws DataflowConfigurationException;

    void updateDataflow(DataflowVersionDefinition dataflow) throws ValidationException, DataflowConfigurationException;

    void deleteDataflow(String dataflowName) throws DataflowConfigurationException;

    List<DataflowDescriptor> listDataflows() throws DataflowConfigurationException;

    /**
     * Both forms report their problems through the returned ValidationResults rather than by
     * throwing. One checks a stored flow by name, the other an in-memory definition.
     */
    ValidationResults validateDataflow(String dataflowName);

    ValidationResults validateDataflow(DataflowVersionDefinition dataflow);

    DataflowVersionDefinition checkOut(String dataflowName) throws DataflowConfigurationException;

    void checkIn(String dataflowName) throws DataflowConfigurationException;

    /**
     * The two sides are keyed differently: expose takes a version id and returns
     * ValidationResults, while unexpose takes a dataflow name.
     */
    ValidationResults expose(String versionId) throws DataflowConfigurationException;

    void unexpose(String dataflowName) throws DataflowConfigurationException;

    Collection<DataflowVersionDefinition> getAllTemplates();

    DataflowVersionDefinition getTemplate(String templateName) throws DataflowConfigurationException;

    List<DataflowStage> getDataflowStages(String serverId);

    boolean isConnectedToDataflow(String stageName) throws DataflowConfigurationException;

    /**
     * Has two overloads, where the second adds a requiresCheckout flag. Both return
     * DataflowDescriptor values rather than names.
     */
    List<DataflowDescriptor> unpublishConnectedDataflows(String stageName) throws DataflowConfigurationException;

    List<DataflowDescriptor> unpublishConnectedDataflows(String stageName, boolean requiresCheckout)
            throws DataflowConfigurationException;

    /**
     * Returns a Set of names, so a dataflow that uses the stage more than once appears once. The
     * includeSubflows flag is passed through to the implementation.
     */
    Set<String> getConnectedDataflowsByStage(String stageName, boolean includeSubflows)
            throws DataflowConfigurationException;

    Collection<DataflowDescriptor> listConnectedDataflowsByStage(String stageName)
            throws DataflowConfigurationException;

    Set<String> getConnectedDataflowsByReportTemplate(String reportTemplateName);

    /**
     * Answers for a single dataflow by name. The exposed and overwritableOnly flags are passed
     * through as given.
     */
    List<String> getSourceSinkStageNames(String dataflowName, boolean exposed, boolean overwritableOnly)
            throws DataflowConfigurationException;
}
