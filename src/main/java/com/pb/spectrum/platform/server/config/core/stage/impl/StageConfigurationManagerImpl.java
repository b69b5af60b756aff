/*
 * Keeps stage type definitions and the graph links between dataflow-backed stages and their
 * dataflow versions, and serves stage metadata taken from the runtime provider. Collaborators are
 * injected through setters, and start() registers the "Platform.Stage" ACL type that the
 * permission filter on getStages names. registerStage saves the type definition, rebuilds the
 * stage-to-dataflow-version edges for dataflow stages, hands a StageTypeInfo to every metadata
 * persister and then fires a registered event. unregisterStage either deletes the stored
 * definition or only drops those edges, then fires an unregistered event. Both methods are
 * synchronized and transactional, so on one instance they never overlap.
 */
package com.pb.spectrum.platform.server.config.core.stage.impl;

import com.g1.dcg.stage.metadata.StageInterface;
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
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageNameProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageTypeDefinition;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.StageTypeInfo;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.persistence.StagePersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=StageConfigurationManager",
                 description = "Stage Configuration Manager")
public class StageConfigurationManagerImpl implements StageConfigurationManager
{
    /**
     * The logger is created for the StageConfigurationManager interface, not this class, so
     * logging configuration must target the interface name to affect these messages.
     */
    private static final Logger                       logger = LoggerFactory.getLogger(StageConfigurationManager.class);

    private EventDispatcher                           eventDispatcher;
    /**
     * Each provider can veto a stage name in isStageNameAvailable; the field must be set before
     * that method runs, since the loop there iterates it directly.
     */
    private Collection<StageNameProvider>             stageNameProviders;
    private AclConfigurationManager                   aclConfigurationManager;
    private StageRuntimeProvider                      stageRuntimeProvider;
    private StagePersistenceManager                   stagePersistenceManager;
    private MetadataPersisterProvider                 metadataPersisterProvider;

    private GraphProvider                             graphProvider;


    public void setEventDispatcher(EventDispatcher dispatcher) {
        this.eventDispatcher = dispatcher;
    }


    public void setStageNameProviders(Collection<StageNameProvider> stageNameProviders) {
        this.stageNameProviders = stageNameProviders;
    }


    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }


    public void setStageRuntimeProvider(StageRuntimeProvider provider) {
        this.stageRuntimeProvider = provider;
    }


    public void setStagePersistenceManager(StagePersistenceManager stagePersistenceManager) {
        this.stagePersistenceManager = stagePersistenceManager;
    }

    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    @SystemMethod
    public void start() {
        aclConfigurationManager.registerType("Platform.Stage", 32, true);
    }


    /**
     * After the method returns, each element is checked on its own: stages whose dataflow is null
     * are always kept, and the rest are kept only if the caller has EXECUTE on the stage name or
     * EXECUTE, READ or WRITE on the service of the same name.
     */
    @Override
    @ManagedAttribute(description = "Returns an list of stage descriptors")
    @PostFilter("filterObject.dataflow == null OR hasPermission(filterObject.name, 'Platform.Stage', 'EXECUTE') OR hasPermission(filterObject.name, 'Platform.Service', 'EXECUTE') OR hasPermission(filterObject.name, 'Platform.Service', 'READ') OR hasPermission(filterObject.name, 'Platform.Service', 'WRITE')")
    public Collection<StageMetadata> getStages() {
        // Copying into a new ArrayList gives the post-filter its own list to remove entries from,
        // so the filtering never touches the collection returned by the runtime provider.
        return new ArrayList<>(stageRuntimeProvider.getStages());
    }


    @Override
    public StageMetadata getStage(String name) {
        return stageRuntimeProvider.getStage(name);
    }

    @Override
    public StageMetadata getStage(DataflowStageDefinition dataflowStageDefinition) {
        // The lookup is by the stage name of the dataflow stage; if nothing is found, null is
        // returned unchanged.
        StageMetadata metadata = stageRuntimeProvider.getStage(dataflowStageDefinition.getStageName());

        //
        // Need to make a standard change to the stage interface for embedded flow and nested dataflow iterator.
        //
        if (metadata != null) {
            boolean isEmbeddedFlow       = metadata.getName().equals("embeddedflow");
            boolean isNestedFlowIterator = metadata.getName().equals("nesteddataflowiterator");
            // These two stage kinds take their interface from the child dataflow version, so the
            // metadata is cloned first and the built interface is set on the copy only, leaving
            // the object the runtime provider returned as it was.
            if ( isEmbeddedFlow || isNestedFlowIterator ) {
                metadata = metadata.clone();
                DataflowVersionDefinition dataflowVersionDefinition = dataflowStageDefinition.getChildDataflowVersionDefinition();
                StageInterface stageInterface = DataflowStageInterfaceFactory.make( dataflowVersionDefinition );
                metadata.setStageInterface( stageInterface );
                if ( isNestedFlowIterator ) {
                    // Only the nested iterator renames the built interface; an embedded flow keeps
                    // whatever name the factory gave it.
                    stageInterface.setName("nesteddataflowiterator");
                }
            }
        }

        return metadata;
    }


    @Override
    public Set<ServerDefinition> getStageServers(String name) {
        return stageRuntimeProvider.getServersForStage(name);
    }


    @Transactional
    public synchronized void registerStage(StageRegistration stageRegistration) {
        assert stageRegistration != null : "Null stageConfiguration passed to registerStage()";

        // A stage counts as a dataflow only when its dataflow string is non-null and non-empty, so
        // "" is treated as a plain stage; the third constructor argument below is the negation,
        // giving true for plain stages and false for dataflow stages.
        boolean isDataFlow = stageRegistration.getMetadata().getDataflow() != null && !stageRegistration.getMetadata().getDataflow().isEmpty();
        // TODO: How do we actually know if this is persistent? Where do we get this from?
        StageTypeDefinition stageTypeDefinition = new StageTypeDefinition(
            stageRegistration.getMetadata().getName(),
            stageRegistration.getMetadata().isPaletteItem(),
            !isDataFlow
        );

        logger.debug("Adding persistent stage: {}", stageRegistration.getMetadata().getName());
        // The definition is saved first; the edge rebuild, the persisters and the event all follow
        // within the same transaction.
        stagePersistenceManager.save(stageTypeDefinition);

        //add the specific version of the dataflow to the relationship
        if (isDataFlow) {
            String stageName = stageRegistration.getMetadata().getName();
            // Existing edges are removed before new ones are added, so re-registering a stage
            // against a different dataflow id leaves it linked only to the new version.
            removeRelationshipStageDataflowVersion(stageName);
            addRelationshipStageDataflowVersion(stageName, stageRegistration.getMetadata().getDataflowId());
        }

        // Persisters run before the event is fired, so listeners are notified only after every
        // persister has returned without throwing.
        callAllPersisters(stageTypeDefinition);

        eventDispatcher.fireEvent(new StageDescriptorRegisteredEvent(stageRegistration));
    }


    @Transactional
    public synchronized void unregisterStage(StageMetadata stageMetadata, boolean deleted) {
        String stageName = stageMetadata.getName();
        if (logger.isDebugEnabled()) {
            logger.debug("Unregistering stage " + stageName);
        }
        // With deleted true the stored definition is removed; otherwise only dataflow stages lose
        // their dataflow-version edges and keep the definition, and a plain stage with deleted
        // false only gets the event.
        if (deleted) {
            logger.debug("Removing persistent stage: {}", stageName);
            stagePersistenceManager.delete(stageName);
        } else if(stageMetadata.getDataflow() != null && !stageMetadata.getDataflow().isEmpty()){
            removeRelationshipStageDataflowVersion(stageName);
        }
        eventDispatcher.fireEvent(new StageDescriptorUnregisteredEvent(stageName, deleted));
    }


    /**
     * Reads the stored definition only; the runtime provider is not consulted.
     */
    public StageTypeDefinition getStageType(String stageName) {
        return stagePersistenceManager.load(stageName);
    }


    /**
     * A name is available only if the runtime provider and every name provider accept it; the
     * first refusal returns false at once, and an empty provider collection leaves the runtime
     * provider as the only check.
     */
    public boolean isStageNameAvailable(String stageName) {
        if (!stageRuntimeProvider.isStageNameAvailable(stageName)) {
            return false;
        }

        for (StageNameProvider stageNameProvider : stageNameProviders) {
            if (!stageNameProvider.isStageNameAvailable(stageName)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Finds every edge of either type, in either direction, between the stage vertex with this
     * name and any DataflowVersion vertex, returns those edges under alias n1, and removes each
     * one; an empty result returns without touching the graph.
     */
    private void removeRelationshipStageDataflowVersion(String stageName) {
        Graph graph = graphProvider.getGraph();
        GraphStatement graphStatement = graphProvider.getGraphStatementBuilder().match(
            Criteria.match("n0", "platform_Stage")
                .vertexProperties(Property.eq("name", stageName))
                .relatesTo(Direction.BOTH, "n1", "stageDataflow", "dataflowStage")
                .vertex("n2", "platform_DataflowVersion")
        ).with(
            Results.alias("n1")
        ).returnValue(
            Results.alias("n1")
        );
        GraphResult result = graph.execute(graphStatement);
        if(result.isEmpty()){
            return;
        }
        List<Edge> edges = result.get("n1",Edge.class);
        for(Edge edge : edges){
            graph.remove(edge);
        }
    }

    /**
     * Builds two directed edges with separate statements, stageDataflow from the stage to the
     * version with this id and dataflowStage from the version back to the stage, so
     * removeRelationshipStageDataflowVersion later finds both.
     */
    private void addRelationshipStageDataflowVersion(String stageName, String dataflowId) {
        logger.debug("Adding subflow link to exposed dataflow: {}", stageName);

        //add the specific version of the dataflow to the relationship
        Graph graph = graphProvider.getGraph();
        GraphStatement graphStatement = graphProvider.getGraphStatementBuilder().match(
            Criteria.match("n0", "platform_Stage")
                .vertexProperties(Property.eq("name", stageName))

        ).match(
            Criteria.match("n3", "platform_DataflowVersion")
                .vertexProperties(Property.eq("id", dataflowId))

        ).with(
            Results.alias("n0"),
            Results.alias("n3")

        ).merge("n0", "stageDataflow", "n3");

        // The first statement runs before the builder is asked for a new statement for the reverse
        // edge.
        graph.execute(graphStatement);

        logger.debug("Adding subflow link from exposed dataflow: {}", stageName);

        //add the specific version of the dataflow to the relationship
        graphStatement = graphProvider.getGraphStatementBuilder().match(
            Criteria.match("n0", "platform_Stage")
                .vertexProperties(Property.eq("name", stageName))

        ).match(
            Criteria.match("n3", "platform_DataflowVersion")
                .vertexProperties(Property.eq("id", dataflowId))

        ).with(
            Results.alias("n0"),
            Results.alias("n3")

        ).merge("n3", "dataflowStage", "n0");
        graph.execute(graphStatement);
    }

    /**
     * Fetches the persisters registered for StageTypeInfo with the "*" argument and passes each a
     * StageTypeInfo made from the definition's id and name only; an empty list means nothing is
     * persisted and no error is raised.
     */
    @SystemMethod
    private void callAllPersisters(StageTypeDefinition stageTypeDefinition){
        List<MetadataPersister<StageTypeInfo>> metadataPersisters = metadataPersisterProvider.getMetadataPersisters(
            StageTypeInfo.class,"*");
        StageTypeInfo stageTypeInfo =
                new StageTypeInfo(stageTypeDefinition.getId(),stageTypeDefinition.getName());
        metadataPersisters.forEach(persister -> persister.persist(stageTypeInfo));
    }
}
