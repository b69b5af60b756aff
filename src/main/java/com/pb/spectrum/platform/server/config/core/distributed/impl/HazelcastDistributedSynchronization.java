package com.pb.spectrum.platform.server.config.core.distributed.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationException;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries distributed method calls between the servers of the cluster on a Hazelcast topic: invoke
 * publishes the event to every member, and every member hands each event it receives to its
 * receiver, which drops the events its own server sent.
 */
public class HazelcastDistributedSynchronization
        implements DistributedSynchronizationManager, MessageListener<DistributedSynchronizationEvent> {
    public static final String TOPIC_NAME = "distributedSynchronization";

    private static final Log log = LogFactory.getLog(HazelcastDistributedSynchronization.class);

    private HazelcastInstance hazelcastInstance;
    private DistributedSynchronizationManager receiver;
    private String registrationId;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Sets the manager that replays the received events on this server.
     */
    public void setReceiver(DistributedSynchronizationManager receiver) {
        this.receiver = receiver;
    }

    public void start() {
        registrationId = topic().addMessageListener(this);
    }

    public void stop() {
        topic().removeMessageListener(registrationId);
    }

    @Override
    public void invoke(DistributedSynchronizationEvent event) {
        topic().publish(event);
    }

    /**
     * The replayed methods are secured, so the events are replayed as the system user.
     */
    @Override
    @SystemMethod
    public void onMessage(Message<DistributedSynchronizationEvent> message) {
        try {
            receiver.invoke(message.getMessageObject());
        } catch (DistributedSynchronizationException e) {
            log.error("Unable to replay " + message.getMessageObject(), e);
        }
    }

    private ITopic<DistributedSynchronizationEvent> topic() {
        return hazelcastInstance.getTopic(TOPIC_NAME);
    }
}
