/*
 * Checks that configuration setter calls are replayed across the Hazelcast cluster. One test
 * starts a second server process that joins this server's cluster. Over JMX, it checks that a
 * setter called here reaches the other server and that a setter called there reaches this one. The
 * other test gives DistributedSynchronizationManagerImpl an event that names a bean, method,
 * parameter types and values. The event carries this node's own runtime id, and the test checks
 * that the call is not applied locally.
 */
package com.pb.spectrum.platform.server.config.core.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.impl.DistributedSynchronizationManagerImpl;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;
import com.pb.spectrum.platform.server.config.core.system.LocalSystemConfigurationManagerImpl;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Before;
import org.junit.Test;

public class DistributedSynchronizationTest extends ServerTestSupport {
    private LocalSystemConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("localSystemConfigurationManager", LocalSystemConfigurationManagerImpl.class);
    }

    /**
     * Another server joins this one's cluster: a distributed setter called on either server is
     * replayed on the other.
     */
    @Test
    public void setterCallsReachTheOtherServer() throws Exception {
        int jmxPort = freePort();
        // The second server gets its own JMX port and the same hazelcast.port as this server,
        // which is how it finds this cluster.
        Process other = startAnotherServer(new File(tempFolder()), "jmx.port=" + jmxPort,
                "remote.port=0", "hazelcast.port=" + System.getProperty("hazelcast.port"));
        Map<String, Object> credentials = Collections.<String, Object>singletonMap(JMXConnector.CREDENTIALS,
                new String[] { "admin", ADMIN_PASSWORD });
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url, credentials)) {
            MBeanServerConnection otherServer = connector.getMBeanServerConnection();
            HazelcastInstance hazelcast = bean("hazelcastInstance", HazelcastInstance.class);
            // Waits up to 300 × 100 ms, which is 30 s, for the cluster to reach two members before
            // testing the replay.
            for (int i = 0; i < 300 && hazelcast.getCluster().getMembers().size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, hazelcast.getCluster().getMembers().size());

            ObjectName directories = new ObjectName("com.pb.spectrum.platform.config:manager=LocalSystemConfigurationManager");
            // Flips the current value, so the change can be seen on the other server whatever the
            // starting state.
            boolean mounts = !manager.isMountsEnabled();
            manager.setMountsEnabled(mounts);
            // Polls the other server's MountsEnabled attribute over JMX for up to 10 s, until it
            // equals the value set here.
            for (int i = 0; i < 100 && !otherServer.getAttribute(directories, "MountsEnabled").equals(mounts); i++) {
                Thread.sleep(100);
            }
            assertEquals(mounts, otherServer.getAttribute(directories, "MountsEnabled"));

            ObjectName acl = new ObjectName("com.pb.spectrum.platform.config:manager=AclConfigurationManager");
            AclConfigurationManager here = bean("aclConfigurationManager", AclConfigurationManager.class);
            try {
                // The reverse direction: the attribute is set on the other server, and this
                // server's ACL manager must pick it up.
                otherServer.setAttribute(acl, new Attribute("AuthorizationEnabled", false));
                for (int i = 0; i < 100 && here.getAuthorizationEnabled(); i++) {
                    Thread.sleep(100);
                }
                assertFalse(here.getAuthorizationEnabled());
            } finally {
                // Authorization is switched back on here whatever the outcome, so later tests run
                // with it enabled.
                here.setAuthorizationEnabled(true);
            }
        } finally {
            // The second server is killed and awaited, so its process does not outlive the test.
            other.destroy();
            other.waitFor();
        }
    }

    @Test
    public void eventOfThisNodeIsDropped() throws Exception {
        // Starts from true, so a replayed call with false would be visible.
        manager.setMountsEnabled(true);
        DistributedSynchronizationEvent event = new DistributedSynchronizationEvent();
        // The caller id is this node's agent runtime identifier, marking the event as one this
        // node sent itself.
        event.setCallerId(bean("platformConfigurationManager", PlatformConfigurationManager.class)
                .getAgentRuntimeIdentifier().toString());
        event.setBeanName("localSystemConfigurationManager");
        event.setMethodName("setMountsEnabled");
        event.setParamTypes(Collections.<Class<?>>singletonList(boolean.class));
        event.setValues(Collections.<Serializable>singletonList(false));
        // Even though the event asks for setMountsEnabled(false), the value stays true, so an
        // event from the same node is not executed.
        bean("distributedSynchronizationManager", DistributedSynchronizationManagerImpl.class).invoke(event);
        assertTrue(manager.isMountsEnabled());
    }
}
