/*
 * Tests that the platform configuration manager reports its version groups and gateway
 * configuration through its MBean, and its runtime host, port and agent identity directly on the
 * bean. The agent identifier is checked against the local Hazelcast member's UUID, so both must
 * come from the same cluster instance in the test context.
 */
package com.pb.spectrum.platform.server.config.core.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class PlatformConfigurationManagerTest extends ServerTestSupport {
    @Test
    @SuppressWarnings("unchecked")
    public void reportsThePlatform() throws Exception {
        loginAsAdmin();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=PlatformConfigurationManager");
        List<VersionGroup> groups = (List<VersionGroup>) server.getAttribute(name, "VersionGroups");
        // Labels are compared as a list, so the four groups must come back in exactly this order.
        assertEquals(Arrays.asList("Server Information", "System Information", "Service Information", "Runtime Information"),
                     groups.stream().map(VersionGroup::getLabel).collect(Collectors.toList()));
        assertNotNull(server.getAttribute(name, "PlatformGatewayConfiguration"));

        PlatformConfigurationManager manager = bean("platformConfigurationManager", PlatformConfigurationManager.class);
        assertNotNull(manager.getRuntimeHostname());
        // The runtime port is expected to be 8080 in the test context.
        assertEquals(8080, manager.getRuntimePort());
        HazelcastInstance hazelcast = bean("hazelcastInstance", HazelcastInstance.class);
        // The identifier is compared through toString, so it must print exactly as the Hazelcast
        // member UUID string.
        assertEquals(hazelcast.getCluster().getLocalMember().getUuid(), manager.getAgentRuntimeIdentifier().toString());
    }
}
