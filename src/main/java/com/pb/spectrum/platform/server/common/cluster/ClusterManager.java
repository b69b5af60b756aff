package com.pb.spectrum.platform.server.common.cluster;

import com.hazelcast.core.HazelcastInstance;

/**
 * This server's place in the cluster of the embedded Hazelcast member.
 */
public class ClusterManager {
    private HazelcastInstance hazelcastInstance;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * The node is named by the UUID of the local member.
     */
    public AgentRuntimeIdentifier getNodeIdentifier() {
        return new AgentRuntimeIdentifier(hazelcastInstance.getCluster().getLocalMember().getUuid());
    }
}
