package com.pb.spectrum.platform.server.config.core.remote;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.viewarchive.LocalViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.invoker.InvokerConfigurationManager;
import com.pb.spectrum.platform.server.config.core.remote.impl.RemoteLoginFilter;
import com.pb.spectrum.platform.server.config.core.viewarchive.impl.ViewArchiveConfigurationManagerImpl;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;
import org.springframework.remoting.support.SimpleHttpServerFactoryBean;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RemoteServerConfigurationManagerTest extends ServerTestSupport {
    private RemoteServerConfigurationManager manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("remoteServerConfigurationManager", RemoteServerConfigurationManager.class);
    }

    @Test
    public void addGetListUpdateAndRemove() throws Exception {
        assertEquals("localhost", manager.getLocalServer().getName());
        assertEquals(CommonSystemUtils.VERSION, manager.getServerVersion());
        RemoteServer added = manager.addRemoteServer(server("rs-a", 1));
        assertEquals("rs-a", manager.getRemoteServerById(added.getId()).getName());
        assertTrue(manager.listRemoteServers().stream().anyMatch(s -> s.getName().equals("rs-a")));
        assertFalse(manager.listRemoteServers().stream().anyMatch(s -> s.getName().equals("localhost")));
        try {
            manager.addRemoteServer(server("rs-a", 2));
            fail("duplicate added");
        } catch (SpectrumLocalizedRuntimeException expected) {
        }

        RemoteServer renamed = server("rs-b", 2);
        renamed.setId(added.getId());
        manager.updateRemoteServer(renamed);
        assertNull(manager.getRemoteServerByName("rs-a"));
        assertEquals(2, manager.getRemoteServerByName("rs-b").getPort());

        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.pb.spectrum.platform.config:manager=RemoteServerConfigurationManager"),
            "removeRemoteServer", new Object[] {"rs-b"}, new String[] {String.class.getName()});
        assertNull(manager.getRemoteServerByName("rs-b"));
    }

    /**
     * A peer: this server's bean invoker and stage descriptors, and view archives of its own, on
     * another port, behind the same login.
     */
    @Test
    public void peerIsReachedThroughItsExportedBeans() throws Exception {
        ViewArchiveConfigurationManagerImpl peerViews = new ViewArchiveConfigurationManagerImpl();
        LocalViewArchiveRegistration archive = new LocalViewArchiveRegistration();
        archive.setName("peer-views");
        peerViews.register(archive);
        Map<String, HttpHandler> contexts = new HashMap<>();
        contexts.put("/remote/BeanInvoker", exporter(BeanInvoker.class, bean("remoteInvoker", BeanInvoker.class)));
        contexts.put("/remote/ViewArchiveConfigurationProvider", exporter(ViewArchiveConfigurationProvider.class, peerViews));
        contexts.put("/remote/StageDescriptorProvider",
            exporter(StageDescriptorProvider.class, bean("remoteStageDescriptorProvider", StageDescriptorProvider.class)));
        SimpleHttpServerFactoryBean peer = new SimpleHttpServerFactoryBean();
        peer.setHostname("127.0.0.1");
        peer.setPort(freePort());
        peer.setContexts(contexts);
        RemoteLoginFilter login = new RemoteLoginFilter();
        login.setSecurityHelper(bean("securityHelper", SecurityHelper.class));
        peer.setFilters(Collections.<Filter>singletonList(login));
        peer.afterPropertiesSet();
        ViewArchiveConfigurationManagerImpl views = bean("viewArchiveConfigurationManager", ViewArchiveConfigurationManagerImpl.class);
        RemoteServer server;
        try {
            server = manager.addRemoteServer(server("rs-peer", peer.getObject().getAddress().getPort()));
            ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.platform.config:manager=RemoteServerConfigurationManager"),
                "testRemoteServer", new Object[] {"rs-peer"}, new String[] {String.class.getName()});
            // the beans that the start itself exports answer too
            manager.testRemoteServer(server("rs-self", bean("remoteServices", HttpServer.class).getAddress().getPort()));
            RemoteServer wrongPassword = server("rs-peer-wrong", server.getPort());
            wrongPassword.setPassword("wrong");
            try {
                manager.testRemoteServer(wrongPassword);
                fail("peer answered a wrong password");
            } catch (RemoteServerConfigurationException expected) {
            }
            assertEquals(CommonSystemUtils.VERSION, bean("invokerConfigurationManager", InvokerConfigurationManager.class)
                .invoke(server.getId(), "remoteServerConfigurationManager", "getServerVersion"));
            assertTrue(views.listViewArchives().stream()
                .anyMatch(r -> r.getName().equals("peer-views") && r.getServer().getId().equals(server.getId())));
            assertNotNull(manager.getRemoteServerEntry(server).createService(StageDescriptorProvider.class).getStages());

            peerViews.unregisterAll(null);
            manager.refreshRemoteServers();
            assertFalse(views.listViewArchives().stream().anyMatch(r -> r.getName().equals("peer-views")));
        } finally {
            peer.destroy();
        }
        try {
            manager.testRemoteServer("rs-peer");
            fail("stopped peer answered");
        } catch (RemoteServerConfigurationException expected) {
        }
        manager.removeRemoteServer("rs-peer");
        assertNull(manager.getRemoteServerEntry(server));
    }

    @Test
    public void stageOnRemoteServerIsRecordedForImpactAnalysis() throws Exception {
        RemoteServer server = manager.addRemoteServer(server("rs-stage", 1));
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("rs-stage-flow");
        DataflowStageDefinition stage = new DataflowStageDefinition();
        stage.setStageName("Transformer");
        stage.setLabel("remote transformer");
        stage.setServerId(server.getId());
        dataflow.getStages().add(stage);
        bean("dataflowConfigurationManager", DataflowConfigurationManager.class).addDataflow(dataflow);

        GraphProvider graph = bean("entityManager", GraphProvider.class);
        assertFalse(graph.getGraph().execute(graph.getGraphStatementBuilder()
                .match(Criteria.match("s", "platform_RemoteServer").vertexProperties(eq("name", "rs-stage"))
                        .relatesTo(Direction.OUTGOING, "e", "remoteStage")
                        .vertex("d", "platform_DataflowStage").vertexProperties(eq("label", "remote transformer")))
                .returnValue(Results.alias("e"))).isEmpty());
    }

    private static RemoteServer server(String name, int port) {
        RemoteServer server = new RemoteServer();
        server.setName(name);
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setUser("admin");
        server.setPassword(ADMIN_PASSWORD);
        return server;
    }

    private static <T> SimpleHttpInvokerServiceExporter exporter(Class<T> serviceInterface, T service) {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(serviceInterface);
        exporter.setService(service);
        exporter.afterPropertiesSet();
        return exporter;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
