package com.pb.spectrum.platform.server.config.core.remote;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.spring.BeanInvoker;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.invoker.InvokerConfigurationManager;
import com.pb.spectrum.platform.server.config.core.remote.impl.RemoteServerConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.viewarchive.impl.ViewArchiveConfigurationManagerImpl;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryStageRuntime;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.DirectFieldAccessor;

public class RemoteServerConfigurationManagerTest extends ServerTestSupport {
    private RemoteServerConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("remoteServerConfigurationManager", RemoteServerConfigurationManagerImpl.class);
    }

    @Test
    public void addGetListUpdateAndRemove() throws Exception {
        // The local server is named localhost and must not appear among listRemoteServers.
        assertEquals("localhost", manager.getLocalServer().getName());
        assertEquals(CommonSystemUtils.VERSION, manager.getServerVersion());
        RemoteServer added = manager.addRemoteServer(server("rs-a", 1));
        assertEquals("rs-a", manager.getRemoteServerById(added.getId()).getName());
        assertTrue(manager.listRemoteServers().stream().anyMatch(s -> s.getName().equals("rs-a")));
        assertFalse(manager.listRemoteServers().stream().anyMatch(s -> s.getName().equals("localhost")));
        try {
            // A second server with an existing name is refused with a localized runtime exception,
            // even on another port.
            manager.addRemoteServer(server("rs-a", 2));
            fail("duplicate added");
        } catch (SpectrumLocalizedRuntimeException expected) {
        }

        // Updating with the old id and a new name renames in place, so the old name no longer
        // resolves and the new port is stored.
        RemoteServer renamed = server("rs-b", 2);
        renamed.setId(added.getId());
        manager.updateRemoteServer(renamed);
        assertNull(manager.getRemoteServerByName("rs-a"));
        assertEquals(2, manager.getRemoteServerByName("rs-b").getPort());

        // removeRemoteServer is reached by name through the MBean.
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.pb.spectrum.platform.config:manager=RemoteServerConfigurationManager"),
            "removeRemoteServer", new Object[] {"rs-b"}, new String[] {String.class.getName()});
        assertNull(manager.getRemoteServerByName("rs-b"));
    }

    /**
     * A peer: another instance of this server, started from its own main class on 127.0.0.1, with
     * a product archive with views in its deploy folder.
     */
    @Test
    public void anotherServerIsReachedThroughItsExportedBeans() throws Exception {
        // The peer's home holds a deploy folder with a product archive named peer-views whose
        // CAR-INF/views directory exists.
        File home = Files.createTempDirectory("peer").toFile();
        File carViews = new File(home, "deploy/peer-views.car/CAR-INF/views");
        assertTrue(carViews.mkdirs());
        int port = freePort();
        // Each port the peer opens comes from its own freePort call, so it does not clash with
        // this server's ports.
        Process peer = startAnotherServer(home, "jmx.port=" + freePort(), "remote.port=" + port,
            "hazelcast.port=" + freePort());
        ViewArchiveConfigurationManagerImpl views = bean("viewArchiveConfigurationManager", ViewArchiveConfigurationManagerImpl.class);
        RemoteServer server;
        try {
            // The stored definition points at the peer's remote port, and the test call through
            // JMX must reach it.
            server = manager.addRemoteServer(server("rs-peer", port));
            ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.platform.config:manager=RemoteServerConfigurationManager"),
                "testRemoteServer", new Object[] {"rs-peer"}, new String[] {String.class.getName()});
            // the peer's own definition, which holds no account
            manager.getRemoteServerEntry(server).createService(BeanInvoker.class)
                .invoke("remoteServerConfigurationManager", "testRemoteServer", "localhost");
            // The same host and port with a wrong password must fail the test call with
            // RemoteServerConfigurationException.
            RemoteServer wrongPassword = server("rs-peer-wrong", port);
            wrongPassword.setPassword("wrong");
            try {
                manager.testRemoteServer(wrongPassword);
                fail("peer answered a wrong password");
            } catch (RemoteServerConfigurationException expected) {
            }
            // The invoker configuration manager calls getServerVersion on the peer by server id,
            // and the answer must equal this server's version.
            assertEquals(CommonSystemUtils.VERSION, bean("invokerConfigurationManager", InvokerConfigurationManager.class)
                .invoke(server.getId(), "remoteServerConfigurationManager", "getServerVersion"));
            // The peer's view archive must be registered here under its name and tied to the
            // peer's server id.
            assertTrue(viewArchives(views).stream()
                .anyMatch(r -> r.getName().equals("peer-views") && r.getServer().getId().equals(server.getId())));
            assertNotNull(manager.getRemoteServerEntry(server).createService(StageDescriptorProvider.class).getStages());

            // Deleting the peer-views.car folder removes the archive from the peer; the loop
            // refreshes up to 100 times, 100 ms apart (about ten seconds), until the registration
            // is gone here.
            FileUtils.deleteDirectory(carViews.getParentFile().getParentFile());
            for (int i = 0; i < 100 && viewArchives(views).stream().anyMatch(r -> r.getName().equals("peer-views")); i++) {
                Thread.sleep(100);
                manager.refreshRemoteServers();
            }
            assertFalse(viewArchives(views).stream().anyMatch(r -> r.getName().equals("peer-views")));
        } finally {
            // waitFor after destroy makes sure the peer process has exited before the next call
            // expects the test to fail.
            peer.destroy();
            peer.waitFor();
        }
        try {
            manager.testRemoteServer("rs-peer");
            fail("stopped peer answered");
        } catch (RemoteServerConfigurationException expected) {
        }
        // After removal the manager holds no entry for the definition.
        manager.removeRemoteServer("rs-peer");
        assertNull(manager.getRemoteServerEntry(server));
    }

    /**
     * A call through this server's remote port that makes it call itself back over that port; the
     * timeout runs the test on a thread of its own, which logs in itself.
     */
    @Test(timeout = 30000)
    public void callThatCallsThisServerBackReturns() throws Exception {
        loginAsAdmin();
        // The definition points at this server's own remote HTTP port, so the invoked
        // testRemoteServer calls back into this server while the outer call is still open; the
        // timeout fails the test if that never returns.
        RemoteServer self = server("rs-self", bean("remoteServices", HttpServer.class).getAddress().getPort());
        manager.getRemoteServerEntry(manager.addRemoteServer(self)).createService(BeanInvoker.class)
            .invoke("remoteServerConfigurationManager", "testRemoteServer", "rs-self");
        manager.removeRemoteServer("rs-self");
    }

    @Test
    public void stagesForPeersLeaveTheLocalStageOptionsAlone() throws Exception {
        // A database option whose only legal value is "stale", published on a local subflow stage.
        Option option = new Option("db", "databaseresource", "db", "db");
        option.setLegalValues(Collections.singletonList(new LegalValue("stale", "stale")));
        DataflowOption dataflowOption = new DataflowOption();
        dataflowOption.setOption(option);
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("rs-remotable");
        dataflow.setType(DataflowType.Subflow);
        dataflow.getOptions().add(dataflowOption);
        InMemoryStageRuntime stages = bean("stageRuntime", InMemoryStageRuntime.class);
        stages.dataflowPublished(dataflow, false);
        StageMetadata local = stages.getStage("rs-remotable");
        // The flag is set straight on the stored stage's field; the peer stage provider must then
        // return exactly one stage while the local option still holds "stale".
        new DirectFieldAccessor(local).setPropertyValue("remotable", true);

        assertEquals(1, bean("remoteStageDescriptorProvider", StageDescriptorProvider.class).getStages().size());
        assertEquals("stale", local.getStageInterface().getOptions().get(0).getLegalValues().get(0).getValue());
        // Undoes the publish on the shared stage runtime.
        stages.dataflowDeleted(dataflow);
    }

    @Test
    public void stageOnRemoteServerIsRecordedForImpactAnalysis() throws Exception {
        // The definition is only stored here; the stage refers to it by its id.
        RemoteServer server = manager.addRemoteServer(server("rs-stage", 1));
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("rs-stage-flow");
        DataflowStageDefinition stage = new DataflowStageDefinition();
        stage.setStageName("Transformer");
        stage.setLabel("remote transformer");
        stage.setServerId(server.getId());
        dataflow.getStages().add(stage);
        // Adding the dataflow must create a remoteStage edge from the remote server vertex to the
        // stage vertex carrying its label.
        bean("dataflowConfigurationManager", DataflowConfigurationManager.class).addDataflow(dataflow);

        assertTrue(hasEdge(Criteria.match("s", "platform_RemoteServer").vertexProperties(eq("name", "rs-stage"))
                .relatesTo(Direction.OUTGOING, "e", "remoteStage")
                .vertex("d", "platform_DataflowStage").vertexProperties(eq("label", "remote transformer"))));
    }

    /** Every view archive the registry holds, this server's and its peers'. */
    @SuppressWarnings("unchecked")
    private static List<ViewArchiveRegistration> viewArchives(ViewArchiveConfigurationManagerImpl views) {
        // Copies while holding the registry object's monitor, so callers iterate a snapshot rather
        // than the live list.
        synchronized (views) {
            return new ArrayList<>((List<ViewArchiveRegistration>)
                new DirectFieldAccessor(views).getPropertyValue("registrations"));
        }
    }

    /**
     * Every definition uses loopback and the admin account, so only the name and the port differ
     * between them.
     */
    private static RemoteServer server(String name, int port) {
        RemoteServer server = new RemoteServer();
        server.setName(name);
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setUser("admin");
        server.setPassword(ADMIN_PASSWORD);
        return server;
    }
}
