/*
 * Keeps one remoteStage relationship between a dataflow stage and the remote server it belongs to,
 * declared for impact analysis. Both persist and remove first drop any existing remoteStage link
 * for the stage's id. persist then relates the stage to the remote server looked up by the stage's
 * server id, when such a server exists. Both managers must be set before use.
 */
package com.pb.spectrum.platform.server.config.core.remote.persistence;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.api.metadata.TransitionType;
import com.pb.spectrum.api.metadata.stage.DataflowStageInfo;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;

/**
 * Persister for remote servers and their associated stages.
 * 
 */
@EntityMetadataPersister(entityName = "*", entityClass = DataflowStageInfo.class, 
transitions = {
        @MetadataTransition(transition = "platform_RemoteServer-[remoteStage]->platform_DataflowStage", 
                type = TransitionType.ImpactAnalysis) })
public class RemoteServerStagePersister implements MetadataPersister<DataflowStageInfo> {    
    // Must match the label in the annotation's transition path,
    // platform_RemoteServer-[remoteStage]->platform_DataflowStage.
    private static final String STAGE_TO_REMOTE_SERVER_LABEL = "remoteStage";
    private static final String STAGE_ID_FIELD = "id";

    private RemoteServerConfigurationManager remoteServerConfigurationManager;
    private RelationshipManager relationshipManager;
    
    /**
     * Set the remote server configuration manager
     * 
     * @param remoteServerConfigurationManager
     *            remote server configuration manager
     */
    public void setRemoteServerConfigurationManager(RemoteServerConfigurationManager remoteServerConfigurationManager) {
        this.remoteServerConfigurationManager = remoteServerConfigurationManager;
    }
    
    /**
     * Set the relationship manager
     * 
     * @param relationshipManager
     *            relationship manager
     */
    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.api.metadata.MetadataPersister#persist(java.lang.Object)
     */
    public void persist(DataflowStageInfo info) {
        // Unrelating first makes persist replace the link rather than add one, so a stage moved to
        // another server keeps a single relationship.
        unrelateStageAndServer(info);
        RemoteServer server = remoteServerConfigurationManager.getRemoteServerById(info.getServerId());
        // When no remote server matches the server id, the stage ends with no link at all, because
        // the old link was already removed above.
        if (null != server)
           relationshipManager.relate(server, STAGE_TO_REMOTE_SERVER_LABEL, "platform_DataflowStage", STAGE_ID_FIELD, info.getId());
    }


    /* (non-Javadoc)
     * @see com.pb.spectrum.api.metadata.MetadataPersister#remove(java.lang.Object)
     */
    public void remove(DataflowStageInfo info) {       
        unrelateStageAndServer(info);
    }
       
    /**
     * Remove relationship between the stage and its server
     * 
     * @param info stage to be unrelated
     */
    private void unrelateStageAndServer(DataflowStageInfo info) {
        // A null info is ignored here.
        if (null != info) {
            relationshipManager.unrelate("platform_DataflowStage", STAGE_ID_FIELD, info.getId(), STAGE_TO_REMOTE_SERVER_LABEL);
        }
    }
}
