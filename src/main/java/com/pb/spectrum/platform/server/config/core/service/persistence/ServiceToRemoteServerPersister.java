/*
 * Keeps a single remoteService edge from the remote server named by a service configuration's
 * server id to that service. The setters supply a configuration manager, a relationship manager
 * and a graph provider. initialize registers the edge with the graph provider for impact analysis.
 * persist and remove both begin by clearing the service's existing remoteService edges through
 * unrelateServiceAndServer, and persist then adds a new edge only when the server id resolves to a
 * server.
 */
package com.pb.spectrum.platform.server.config.core.service.persistence;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;

@EntityMetadataPersister(entityName = "*", entityClass = ServiceConfiguration.class)
public class ServiceToRemoteServerPersister implements MetadataPersister<ServiceConfiguration> {
    /**
     * The same label is used by the transitions in initialize and by relate and unrelate, so
     * changing it in only one place would leave impact analysis walking edges that are never
     * written.
     */
    private static final String SERVICE_TO_REMOTE_SERVER_LABEL = "remoteService";

    private RemoteServerConfigurationManager remoteServerConfigurationManager;
    private RelationshipManager relationshipManager;
    private MetadataGraphProvider metadataGraphProvider;

    public void setRemoteServerConfigurationManager(RemoteServerConfigurationManager remoteServerConfigurationManager) {
        this.remoteServerConfigurationManager = remoteServerConfigurationManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public void setMetadataGraphProvider(MetadataGraphProvider metadataGraphProvider) {
        this.metadataGraphProvider = metadataGraphProvider;
    }


    public void initialize() {
        // Impact analysis steps from a RemoteServer along outgoing remoteService edges to
        // ServiceConfiguration nodes, and the identical transition is registered here for the tail
        // and again below for the head.
        this.metadataGraphProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_RemoteServer")
                .outgoing(SERVICE_TO_REMOTE_SERVER_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);

        this.metadataGraphProvider.registerHeadImpactAnalysisTransition(Transitions.label("platform_RemoteServer")
                .outgoing(SERVICE_TO_REMOTE_SERVER_LABEL)
                .label("platform_ServiceConfiguration"),
                Inclusion.Include);
    }

    @Override
    public void persist(ServiceConfiguration service) {
        // Clearing first means that a service whose server id changed, or no longer resolves,
        // keeps no edge to the server it used before.
        unrelateServiceAndServer(service);
        RemoteServer server = remoteServerConfigurationManager.getRemoteServerById(service.getServerId());

        // A null lookup, such as for an unknown server id, leaves the service unlinked instead of
        // failing.
        if (server != null) {
            relationshipManager.relate(server, SERVICE_TO_REMOTE_SERVER_LABEL, service);
        }
    }

    @Override
    public void remove(ServiceConfiguration service) {
        unrelateServiceAndServer(service);
    }

    /**
     * Removes the relationship between service and remote server.
     *
     * @param service to remove relationship with.
     */
    private void unrelateServiceAndServer(ServiceConfiguration service) {
        // Direction.BOTH drops remoteService edges whichever way they point, and a null service
        // makes this a no-op.
        if (service != null) {
            relationshipManager.unrelate(service, SERVICE_TO_REMOTE_SERVER_LABEL, Direction.BOTH);
        }
    }
}
