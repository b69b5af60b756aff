/*
 * Maintains defaultStageOptions edges from a service configuration to each dataflow stage that
 * sets no option values of its own and so relies on that service's defaults. persist first removes
 * the stage's existing edges, then links the stage only when hasOptionsSpecified finds no
 * non-empty value. remove only unlinks. The stage end of each edge is addressed by the
 * platform_DataflowStage label, the id field and the stage id rather than by an entity object.
 * initialize registers impact analysis from service to stage and lineage from stage back to
 * service.
 */
package com.pb.spectrum.platform.server.config.core.service.persistence;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.metadata.stage.DataflowStageInfo;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;

/**
 * Tracks dependencies between stages (executables) and their related services.
 */
@EntityMetadataPersister(entityName = "*", entityClass = DataflowStageInfo.class)
public class ServiceToStagePersister implements MetadataPersister<DataflowStageInfo> {
    private static final String STAGE_TO_SERVICE_DEFAULTS_LABEL = "defaultStageOptions";
    /**
     * Property used to find the stage node by its id in both relate and unrelate, so the two calls
     * must name the same field.
     */
    private static final String STAGE_ID_FIELD = "id";

    private RelationshipManager relationshipManager;
    private ServiceConfigurationManager serviceConfigurationManager;
    private MetadataGraphProvider metadataGraphProvider;

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    public void setMetadataGraphProvider(MetadataGraphProvider metadataGraphProvider) {
        this.metadataGraphProvider = metadataGraphProvider;
    }


    public void initialize() {
        // Impact analysis steps from a ServiceConfiguration along outgoing defaultStageOptions
        // edges to the stages that depend on its defaults, for both head and tail.
        this.metadataGraphProvider.registerHeadImpactAnalysisTransition(Transitions.label("platform_ServiceConfiguration")
                .outgoing(STAGE_TO_SERVICE_DEFAULTS_LABEL)
                .label("platform_DataflowStage"),
                Inclusion.Include);

        this.metadataGraphProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_ServiceConfiguration")
                .outgoing(STAGE_TO_SERVICE_DEFAULTS_LABEL)
                .label("platform_DataflowStage"),
                Inclusion.Include);

        // Lineage walks the same edge backwards, from a DataflowStage over incoming
        // defaultStageOptions edges to its ServiceConfiguration.
        this.metadataGraphProvider.registerHeadLineageTransition(Transitions.label("platform_DataflowStage")
                .incoming(STAGE_TO_SERVICE_DEFAULTS_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);

        this.metadataGraphProvider.registerTailLineageTransition(Transitions.label("platform_DataflowStage")
                .incoming(STAGE_TO_SERVICE_DEFAULTS_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);
    }

    @Override
    public void persist(DataflowStageInfo info) {
        // Unlinking before the check means a stage that now has explicit option values loses any
        // link it had to the service defaults.
        unlinkFromStage(info);

        // For example, options {a: "", b: null} count as nothing specified, so the stage is
        // linked, while {a: "1"} leaves it unlinked.
        if (!hasOptionsSpecified(info)) {
            linkToServiceDefaults(info);
        }
    }

    @Override
    public void remove(DataflowStageInfo info) {
        unlinkFromStage(info);
    }

    private void linkToServiceDefaults(DataflowStageInfo info) {
        // A missing service, reported either as null or as ServiceNotFoundConfigurationException,
        // leaves the stage unlinked without raising an error.
        try {
            // The service is found by the stage's name, the same name key under which
            // ServiceToResourcePersister looks up stages for services.
            ServiceConfiguration serviceDefaults = serviceConfigurationManager.getService(info.getName());

            if (serviceDefaults != null) {
                relationshipManager.relate(serviceDefaults, STAGE_TO_SERVICE_DEFAULTS_LABEL,
                        "platform_DataflowStage", STAGE_ID_FIELD, info.getId());
            }
        } catch (ServiceNotFoundConfigurationException ignored) {
        }
    }

    private void unlinkFromStage(DataflowStageInfo info) {
        // Removes every defaultStageOptions edge attached to the stage node with this id,
        // whichever service it leads to.
        relationshipManager.unrelate("platform_DataflowStage", STAGE_ID_FIELD, info.getId(), STAGE_TO_SERVICE_DEFAULTS_LABEL);
    }

    /**
     * Returns whether or not the stage has any option value specified. If it has, the stage is not linked
     * to the service defaults.
     *
     * @param dataflowStageInfo to check options for.
     * @return true if at least one option value is non-null and non-empty; false otherwise.
     */
    private boolean hasOptionsSpecified(DataflowStageInfo dataflowStageInfo) {
        boolean optionsSpecified = false;
        // A null or empty option map yields false, which means the stage does get linked to the
        // defaults.
        if (dataflowStageInfo.getOptions() != null && !dataflowStageInfo.getOptions().isEmpty()) {
            for (String key : dataflowStageInfo.getOptions().keySet()) {
                String value = dataflowStageInfo.getOptions().get(key);
                if (value != null && !value.isEmpty()) {
                    optionsSpecified = true;
                    //break at first occurrence of non-null and non-empty option value
                    break;
                }
            }
        }
        return optionsSpecified;
    }
}
