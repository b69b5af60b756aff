/*
 * Exercises the stage configuration manager in three ways: listing stages over JMX and by name,
 * deriving an embedded-flow stage's interface from its child dataflow, and registering a custom
 * stage backed by a saved dataflow version. setUp logs in as admin and fetches the manager bean
 * before every test. The registration test checks two results of one registerStage call: the
 * stage-to-dataflow edge in the persistence graph, and the events that reach the event dispatcher.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class StageConfigurationManagerTest extends ServerTestSupport {
    private StageConfigurationManager manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("stageConfigurationManager", StageConfigurationManager.class);
    }

    @Test
    public void listsAndLooksUpStages() throws Exception {
        // getAttribute returns Object, so the Stages value is cast to a raw collection and each
        // element to StageMetadata before its name is compared.
        Collection<?> stages = (Collection<?>) ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("com.pb.spectrum.platform.config:manager=StageConfigurationManager"), "Stages");
        assertTrue(stages.stream().anyMatch(s -> ((StageMetadata) s).getName().equals("Read from File")));
        assertNotNull(manager.getStage("Write to File"));
        // A name held by an existing stage is reported as taken, while st-free is expected to
        // belong to no stage.
        assertFalse(manager.isStageNameAvailable("Write to File"));
        assertTrue(manager.isStageNameAvailable("st-free"));
    }

    @Test
    public void embeddedFlowTakesTheInterfaceOfItsChild() throws Exception {
        DataflowVersionDefinition child = new DataflowVersionDefinition();
        child.setName("st-child");
        DataflowInputDefinition input = new DataflowInputDefinition();
        input.setLabel("in");
        input.setSchema(new SchemaDefinition());
        child.getInputs().add(input);
        DataflowStageDefinition stage = new DataflowStageDefinition();
        stage.setStageName("embeddedflow");
        stage.setChildDataflowVersionDefinition(child);
        // Asked by definition, the embeddedflow stage takes its input ports from the attached
        // child, so port 0 is the child's input labelled in. Asked by plain name, it has no input
        // ports at all.
        assertEquals("in", manager.getStage(stage).getStageInterface().getInputPorts().get(0).getName());
        assertTrue(manager.getStage("embeddedflow").getStageInterface().getInputPorts().isEmpty());
    }

    @Test
    public void registersAndUnregistersADataflowStage() throws Exception {
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("st-flow");
        // The dataflow is added and its current saved version id looked up first, because the
        // stage metadata below refers to both the dataflow name and that id.
        bean("dataflowConfigurationManager", DataflowConfigurationManager.class).addDataflow(dataflow);
        String versionId = bean("dataflowPersistenceManager", DataflowPersistenceManager.class)
                .findCurrentSavedVersionId("st-flow");
        // Both event types feed one queue, and the listeners are registered before registerStage
        // so its event cannot be missed. The first poll then sees the registered event and the
        // later poll sees the unregistered one.
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        EventDispatcher dispatcher = bean("eventDispatcher", EventDispatcher.class);
        dispatcher.registerListener(events::add, StageDescriptorRegisteredEvent.class);
        dispatcher.registerListener(events::add, StageDescriptorUnregisteredEvent.class);

        StageMetadata stage = new StageMetadata();
        stage.setName("st-custom");
        stage.setDataflow("st-flow");
        stage.setDataflowId(versionId);
        manager.registerStage(new StageRegistration(stage));
        assertNotNull(manager.getStageType("st-custom").getId());
        // poll waits up to five seconds, so an event delivered on another thread still counts. A
        // null after the wait fails the instanceof check.
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof StageDescriptorRegisteredEvent);
        // The query matches a platform_Stage vertex named st-custom with an outgoing stageDataflow
        // edge to the platform_DataflowVersion vertex holding versionId. This shows that
        // registration stored the link to the saved version.
        assertTrue(hasEdge(Criteria.match("s", "platform_Stage").vertexProperties(eq("name", "st-custom"))
                .relatesTo(Direction.OUTGOING, "e", "stageDataflow")
                .vertex("v", "platform_DataflowVersion").vertexProperties(eq("id", versionId))));

        // After unregistering, the type lookup must give null, and the next queued event must be
        // the unregistered event carrying the stage name.
        manager.unregisterStage(stage, true);
        assertNull(manager.getStageType("st-custom"));
        assertEquals("st-custom", ((StageDescriptorUnregisteredEvent) events.poll(5, TimeUnit.SECONDS)).getName());
    }
}
