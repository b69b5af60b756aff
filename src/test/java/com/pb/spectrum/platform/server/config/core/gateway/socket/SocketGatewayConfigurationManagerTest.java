/*
 * Checks that setting the socket gateway's maximum pool size over JMX is broadcast on the
 * Hazelcast topic used for distributed synchronization. It also checks that pool size and backlog
 * read back and are persisted as manager properties. A listener on that topic puts each event it
 * receives into a queue that the test polls. The listener is removed in a finally block, so only
 * the pool-size change is observed.
 */
package com.pb.spectrum.platform.server.config.core.gateway.socket;

import static org.junit.Assert.assertEquals;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent;
import com.pb.spectrum.platform.server.config.core.distributed.impl.HazelcastDistributedSynchronization;
import com.pb.spectrum.platform.server.config.core.manager.ManagerProperty;
import com.pb.spectrum.platform.server.config.core.manager.ManagerPropertyKey;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class SocketGatewayConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void keepsAndPropagatesPoolSizeAndBacklog() throws Exception {
        loginAsAdmin();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=SocketGatewayConfigurationManager");
        // The same topic name the synchronization component publishes on, so this listener sees
        // what other cluster members would receive.
        ITopic<DistributedSynchronizationEvent> topic = bean("hazelcastInstance", HazelcastInstance.class)
            .getTopic(HazelcastDistributedSynchronization.TOPIC_NAME);
        BlockingQueue<DistributedSynchronizationEvent> sent = new LinkedBlockingQueue<>();
        // The returned registration id is needed to remove this listener in the finally block.
        String listener = topic.addMessageListener(message -> sent.add(message.getMessageObject()));
        try {
            server.setAttribute(name, new Attribute("MaximumPoolSize", 40));
            // Topic delivery is asynchronous, so this waits up to ten seconds; poll returns null
            // if nothing arrives in that time.
            DistributedSynchronizationEvent event = sent.poll(10, TimeUnit.SECONDS);
            // The event names the setter and carries its argument list, here the single value 40.
            assertEquals("setMaximumPoolSize", event.getMethodName());
            assertEquals(Collections.singletonList(40), event.getValues());
        } finally {
            topic.removeMessageListener(listener);
        }
        // Set after the listener is removed, so no event is checked for the backlog.
        server.setAttribute(name, new Attribute("Backlog", 100));
        assertEquals(40, server.getAttribute(name, "MaximumPoolSize"));
        assertEquals(100, server.getAttribute(name, "Backlog"));

        EntityManager store = bean("entityManager", EntityManager.class);
        // Values are stored as strings keyed by manager name and property name, e.g. pool size 40
        // becomes "40" under socketGatewayManager and maximumPoolSize.
        assertEquals("40", store.find(ManagerProperty.class, new ManagerPropertyKey("socketGatewayManager", "maximumPoolSize")).getValue());
        assertEquals("100", store.find(ManagerProperty.class, new ManagerPropertyKey("socketGatewayManager", "backlog")).getValue());
    }
}
