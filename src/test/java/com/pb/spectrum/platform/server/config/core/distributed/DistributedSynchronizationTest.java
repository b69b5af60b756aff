package com.pb.spectrum.platform.server.config.core.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.distributed.impl.DistributedSynchronizationManagerImpl;
import com.pb.spectrum.platform.server.config.core.distributed.impl.HazelcastDistributedSynchronization;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;
import com.pb.spectrum.platform.server.config.core.system.LocalSystemConfigurationManagerImpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class DistributedSynchronizationTest extends ServerTestSupport {
    private LocalSystemConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("localSystemConfigurationManager", LocalSystemConfigurationManagerImpl.class);
    }

    @Test
    public void setterCallsTravelBetweenTheMembers() throws Exception {
        HazelcastInstance other = Hazelcast.newHazelcastInstance(bean("hazelcastConfig", Config.class));
        try {
            assertEquals(2, bean("hazelcastInstance", HazelcastInstance.class).getCluster().getMembers().size());
            BlockingQueue<DistributedSynchronizationEvent> received = new LinkedBlockingQueue<>();
            ITopic<DistributedSynchronizationEvent> topic = other.getTopic(HazelcastDistributedSynchronization.TOPIC_NAME);
            topic.addMessageListener(message -> received.add(message.getMessageObject()));

            manager.setMountsEnabled(true);
            DistributedSynchronizationEvent event = received.poll(10, TimeUnit.SECONDS);
            assertEquals("localSystemConfigurationManager", event.getBeanName());
            assertEquals(Collections.singletonList(true), event.getValues());

            event.setCallerId(other.getCluster().getLocalMember().getUuid());
            event.setValues(Collections.<Serializable>singletonList(false));
            topic.publish(event);
            for (int i = 0; i < 100 && manager.isMountsEnabled(); i++) {
                Thread.sleep(100);
            }
            assertFalse(manager.isMountsEnabled());
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void eventOfThisNodeIsDropped() throws Exception {
        manager.setMountsEnabled(true);
        DistributedSynchronizationEvent event = new DistributedSynchronizationEvent();
        event.setCallerId(bean("platformConfigurationManager", PlatformConfigurationManager.class)
                .getAgentRuntimeIdentifier().toString());
        event.setBeanName("localSystemConfigurationManager");
        event.setMethodName("setMountsEnabled");
        event.setParamTypes(Collections.<Class<?>>singletonList(boolean.class));
        event.setValues(Collections.<Serializable>singletonList(false));
        bean("distributedSynchronizationManager", DistributedSynchronizationManagerImpl.class).invoke(event);
        assertTrue(manager.isMountsEnabled());
    }
}
