/*
 * Links a service configuration to each product resource instance that its option defaults name,
 * using serviceDefault edges tagged with the option name. persist fetches the stage metadata
 * registered under the service's name and walks that stage interface's options. For each option
 * flagged as a database resource that has a non-empty default, it resolves the resource through
 * the store by the option's product and module plus the default value, then relates the resource
 * to the service. remove clears the service's serviceDefault edges in both directions. initialize
 * registers impact-analysis transitions from resource to service and lineage transitions back from
 * service to resource.
 */
package com.pb.spectrum.platform.server.config.core.service.persistence;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationStore;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

@EntityMetadataPersister(entityName = "*", entityClass = ServiceConfiguration.class)
public class ServiceToResourcePersister implements MetadataPersister<ServiceConfiguration> {
    /**
     * Shared by the four transitions in initialize and by the relate and unrelate calls, so all of
     * them must use the same value.
     */
    private static final String SERVICE_DEFAULT_LABEL = "serviceDefault";

    private StageConfigurationManager stageConfigurationManager;
    private RelationshipManager relationshipManager;
    private ProductResourceConfigurationStore productResourceConfigurationStore;
    private MetadataGraphProvider metadataGraphProvider;

    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public void setProductResourceConfigurationStore(ProductResourceConfigurationStore productResourceConfigurationStore) {
        this.productResourceConfigurationStore = productResourceConfigurationStore;
    }

    public void setMetadataGraphProvider(MetadataGraphProvider metadataGraphProvider) {
        this.metadataGraphProvider = metadataGraphProvider;
    }


    public void initialize() {
        // Impact analysis follows serviceDefault edges outward from a ProductResourceInstance to
        // the services using it as a default, and this transition is registered for both the tail
        // and the head.
        this.metadataGraphProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_ProductResourceInstance")
                .outgoing(SERVICE_DEFAULT_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);

        this.metadataGraphProvider.registerHeadImpactAnalysisTransition(Transitions.label("platform_ProductResourceInstance")
                .outgoing(SERVICE_DEFAULT_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);

        // Lineage walks the same edge in reverse, from a ServiceConfiguration over incoming
        // serviceDefault edges to its resources, again registered for both head and tail.
        this.metadataGraphProvider.registerHeadLineageTransition(Transitions.label("platform_ServiceConfiguration")
                .incoming(SERVICE_DEFAULT_LABEL)
                .label("platform_ProductResourceInstance"),
                Inclusion.Include);

        this.metadataGraphProvider.registerTailLineageTransition(Transitions.label("platform_ServiceConfiguration")
                .incoming(SERVICE_DEFAULT_LABEL)
                .label("platform_ProductResourceInstance"),
                Inclusion.Include);
    }

    @Override
    public void persist(ServiceConfiguration service) {
        try {
            // The stage is looked up by the service's own name, and when no stage metadata is
            // found no edges are created.
            StageMetadata stageMetadata = stageConfigurationManager.getStage(service.getName());

            if (stageMetadata != null) {
                for (Option o : stageMetadata.getStageInterface().getOptions()) {
                    // Only options flagged as database resources name a resource, so default
                    // values of all other options are ignored.
                    if (o.isDbResource()) {
                        // For example, if a database-resource option named Conn has the default
                        // Orders, the store is asked for the option's product and module with the
                        // name Orders, and a match gets an edge tagged optionName=Conn.
                        String value = service.getOptionDefaults().get(o.getName());

                        // A null or empty default means no resource is selected, so no lookup is
                        // made.
                        if (value != null && !value.isEmpty()) {
                            ProductResourceInstance resource = getResource(o, value);

                            if (resource != null) {
                                // The optionName property records which option referenced the
                                // resource, so each relate call made for a resource carries its
                                // own option name.
                                relationshipManager.relate(resource, SERVICE_DEFAULT_LABEL, service, RelationshipProperty.eq("optionName", o.getName()));
                            }
                        }
                    }
                }
            }
        } catch (ProductResourceConfigurationException e) {
            // The checked store exception is rethrown unchecked, so a failed lookup aborts the
            // whole persist instead of silently skipping that option.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(ServiceConfiguration service) {
        try {
            unrelateServiceAndResource(service);
        } catch (ProductResourceConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the relationship between service and resource.
     *
     * @param service to remove relationship with.
     */
    private void unrelateServiceAndResource(ServiceConfiguration service) throws ProductResourceConfigurationException {
        if (service != null) {
            // Direction.BOTH removes serviceDefault edges on either side of the service, and a
            // null service does nothing.
            relationshipManager.unrelate(service, SERVICE_DEFAULT_LABEL, Direction.BOTH);
        }
    }

    /**
     * Retrieve the corresponding product resource instance for the specified option and resource name.
     *
     * @param option       that links to the product resource instance.
     * @param resourceName that uniquely identifies the product resource instance from the option.
     * @return the product resource instance, or null if none was found.
     * @throws ProductResourceConfigurationException if error occurs performing query.
     */
    private ProductResourceInstance getResource(Option option, String resourceName) throws ProductResourceConfigurationException {
        // The resource is keyed by the option's product and module together with the name taken
        // from the service defaults.
        return productResourceConfigurationStore.get(option.getProduct(), option.getModule(), resourceName);
    }
}
