/*
 * Tests the service configuration manager together with the in-memory service runtime it publishes
 * to and the metadata graph it links services into. One test takes a service through add, JMX
 * listing, option-default update, rerouting and removal, checking the runtime copy after each
 * step. Three tests use hasEdge with graph criteria to check the edges to a dataflow stage, to the
 * service's server, and to a product resource named by an option default. The last test toggles
 * request logging over JMX and clears logged requests older than a cutoff.
 */
package com.pb.spectrum.platform.server.config.core.service;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationStore;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceInstance;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryServiceRuntime;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryStageRuntime;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class ServiceConfigurationManagerTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ServiceConfigurationManager manager;
    private InMemoryServiceRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("serviceConfigurationManager", ServiceConfigurationManager.class);
        runtime = bean("serviceRuntime", InMemoryServiceRuntime.class);
    }

    /**
     * serverId may be null, as in the resource-default test.
     */
    private static ServiceConfiguration service(String name, String serverId) {
        ServiceConfiguration service = new ServiceConfiguration();
        service.setName(name);
        service.setServerId(serverId);
        return service;
    }

    @Test
    public void addsUpdatesRoutesAndRemovesServices() throws Exception {
        manager.addOrUpdateService(service("sv-a", "sv-srv1"));
        assertEquals("sv-srv1", manager.getService("sv-a").getServerId());
        // Calls the MBean's no-argument listServices operation. The result is cast element by
        // element because invoke returns a plain Object.
        assertTrue(((Collection<?>) server.invoke(new ObjectName("com.pb.spectrum.platform.config:manager=ServiceConfigurationManager"),
                "listServices", new Object[0], new String[0])).stream().anyMatch(s -> ((ServiceConfiguration) s).getName().equals("sv-a")));
        // getServices takes a server id and returns the services routed to that server.
        assertEquals(1, manager.getServices("sv-srv1").size());
        assertEquals("sv-srv1", runtime.getPublished("sv-a").getServerId());

        ServiceConfiguration changed = service("sv-a", "sv-srv1");
        changed.getOptionDefaults().put("limit", "10");
        // Changed option defaults must show both in the stored configuration and in the copy
        // published to the runtime.
        manager.updateService(changed);
        assertEquals("10", manager.getService("sv-a").getOptionDefaults().get("limit"));
        assertEquals("10", runtime.getPublished("sv-a").getOptionDefaults().get("limit"));

        // Rerouting to sv-srv2 must make the service appear under the new server and republish it
        // with the new server id.
        manager.updateRouting("sv-a", "sv-srv2");
        assertEquals(1, manager.getServices("sv-srv2").size());
        assertEquals("sv-srv2", runtime.getPublished("sv-a").getServerId());

        // Removal unpublishes the service from the runtime. A later getService throws
        // ServiceNotFoundConfigurationException instead of returning null.
        manager.removeService("sv-a");
        assertNull(runtime.getPublished("sv-a"));
        try {
            manager.getService("sv-a");
            fail("removed service found");
        } catch (ServiceNotFoundConfigurationException expected) {
        }
    }

    @Test
    public void dataflowStageWithoutOptionsIsLinkedToTheServiceDefaults() throws Exception {
        manager.addOrUpdateService(service("sv-lineage", "sv-srv3"));
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("sv-lineage-flow");
        DataflowStageDefinition stage = new DataflowStageDefinition();
        // The stage is named after the service and declares no options of its own. Its link to the
        // service's defaults is the defaultStageOptions edge checked below.
        stage.setStageName("sv-lineage");
        stage.setLabel("call");
        dataflow.getStages().add(stage);
        bean("dataflowConfigurationManager", DataflowConfigurationManager.class).addDataflow(dataflow);

        // Matches a ServiceConfiguration vertex named sv-lineage with an outgoing
        // defaultStageOptions edge to a DataflowStage whose stageName is also sv-lineage.
        assertTrue(hasEdge(Criteria.match("s", "platform_ServiceConfiguration").vertexProperties(eq("name", "sv-lineage"))
                .relatesTo(Direction.OUTGOING, "e", "defaultStageOptions")
                .vertex("d", "platform_DataflowStage").vertexProperties(eq("stageName", "sv-lineage"))));
    }

    @Test
    public void serviceIsLinkedToItsServer() throws Exception {
        // Routing the service to the local server's id lets the check below find an incoming
        // remoteService edge. The source vertex r is left unconstrained by label.
        String localId = bean("remoteServerConfigurationManager", RemoteServerConfigurationManager.class)
                .getLocalServer().getId();
        manager.addOrUpdateService(service("sv-routed", localId));
        assertTrue(hasEdge(Criteria.match("s", "platform_ServiceConfiguration").vertexProperties(eq("name", "sv-routed"))
                .relatesTo(Direction.INCOMING, "e", "remoteService").vertex("r")));
    }

    @Test
    public void updatedServiceIsLinkedToTheResourceNamedByItsDefault() throws Exception {
        ProductResourceConfigurationStore store =
                bean("productResourceConfigurationStore", ProductResourceConfigurationStore.class);
        // Registers product sv-p with module sv-m in the store, so the resource instance sv-db can
        // be created under that pair.
        store.register("sv-p", "P", "sv-m", "M");
        ProductResourceInstance resource = new ProductResourceInstance();
        resource.setName("sv-db");
        resource.setModule(store.getModule("sv-p", "sv-m"));
        store.create(resource);
        // The option is bound to product sv-p and module sv-m, the same pair the resource was
        // created under.
        Option option = new Option("db", "databaseresource", "db", "db");
        option.setProduct("sv-p");
        option.setModule("sv-m");
        DataflowOption dataflowOption = new DataflowOption();
        dataflowOption.setOption(option);
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName("sv-res");
        dataflow.setType(DataflowType.Service);
        dataflow.getOptions().add(dataflowOption);
        bean("stageRuntime", InMemoryStageRuntime.class).dataflowPublished(dataflow, false);

        // The default for option db names the resource sv-db. After the update an incoming
        // serviceDefault edge from that ProductResourceInstance vertex is expected.
        ServiceConfiguration changed = service("sv-res", null);
        changed.getOptionDefaults().put("db", "sv-db");
        manager.updateService(changed);
        assertTrue(hasEdge(Criteria.match("s", "platform_ServiceConfiguration").vertexProperties(eq("name", "sv-res"))
                .relatesTo(Direction.INCOMING, "e", "serviceDefault").vertex("r", "platform_ProductResourceInstance")));
    }

    @Test
    public void requestLoggingSwitchAndClear() throws Exception {
        ObjectName mbean = new ObjectName("com.pb.spectrum.platform.config:manager=ServiceLoggingConfigurationManager");
        // Enabled is set true and read back over JMX. It is then set false and read through the
        // bean, showing that JMX and the bean share one state.
        server.setAttribute(mbean, new Attribute("Enabled", true));
        assertEquals(true, server.getAttribute(mbean, "Enabled"));
        server.setAttribute(mbean, new Attribute("Enabled", false));
        assertEquals(false, bean("serviceLoggingConfigurationManager", ServiceLoggingConfigurationManager.class).isEnabled());

        // One request is logged at 1000 ms after the epoch and one at the current time. Clearing
        // with a cutoff of 2000 ms should remove only the first. The count is read after logging
        // so that requests from other tests cancel out, leaving a drop of exactly one.
        runtime.logRequest(new Date(1000L));
        runtime.logRequest(new Date());
        int logged = runtime.getLoggedRequests();
        bean("serviceLoggingConfigurationManager", ServiceLoggingConfigurationManager.class).clear(new Date(2000L));
        assertEquals(logged - 1, runtime.getLoggedRequests());
    }
}
