package com.pb.spectrum.platform.server.config.core.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEventType;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModuleRegistration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.impl.InMemoryConfigurationStore;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceInstance;
import com.pb.spectrum.platform.server.stubs.connection.InMemoryMetadataGraph;
import com.pb.spectrum.platform.server.stubs.connection.InMemoryProductResourceRuntime;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class ProductResourceConfigurationManagerTest extends ServerTestSupport {
    private ProductResourceConfigurationManagerImpl manager;
    private InMemoryProductResourceRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("productResourceConfigurationManager", ProductResourceConfigurationManagerImpl.class);
        runtime = bean("productResourceRuntimePublisher", InMemoryProductResourceRuntime.class);
        ProductResourceManagerRegistration product = new ProductResourceManagerRegistration("e2p", "E2 Product");
        product.addModule(new ProductResourceModuleRegistration("m1", "E2 Module"));
        manager.registerResourceManager(product);
    }

    private static ProductResourceIdentifier id(String name) {
        return new ProductResourceIdentifier("e2p", "m1", name);
    }

    private static ProductResourceConfiguration config(String name, int maxActive) {
        ProductResourceConfiguration config = new ProductResourceConfiguration(id(name), Collections.singletonMap("url", "jdbc:e2"));
        config.setMaxActive(maxActive);
        return config;
    }

    @Test
    public void createsGetsListsUpdatesAndDeletesResources() throws Exception {
        manager.create(config("e2-pool", 5));
        assertTrue(manager.isProductResourceConfigurationExist("e2p", "m1", "e2-pool"));
        assertEquals(5, manager.get(id("e2-pool")).getMaxActive());
        manager.update(config("e2-pool", 7));
        assertEquals(7, manager.get(id("e2-pool")).getMaxActive());
        assertEquals(7, runtime.getResource(id("e2-pool")).getMaxActive());
        assertTrue(manager.listProductResourceConfigurations().stream().anyMatch(c -> c.getId().equals(id("e2-pool"))));
        assertEquals(1, manager.listProductResourceConfigurations("e2p", "m1").stream().filter(c -> c.getId().equals(id("e2-pool"))).count());

        ExpirationConfigurationManager expiry = bean("expirationConfigurationManager", ExpirationConfigurationManager.class);
        ExpirationConfiguration expiration = new ExpirationConfiguration();
        expiration.setId(id("e2-pool"));
        expiration.setWarningPeriod(999);
        expiry.setExpirationConfiguration(expiration);
        manager.delete(id("e2-pool"));
        assertNull(manager.get(id("e2-pool")));
        assertNull(runtime.getResource(id("e2-pool")));
        assertTrue(expiry.getExpirationConfiguration(id("e2-pool")).getWarningPeriod() != 999);
    }

    @Test
    public void resourceIsNotDeletedWithoutPermission() throws Exception {
        manager.create(config("e2-private", 1));
        loginAsUserWithoutRoles("e2-user");
        try {
            manager.delete(id("e2-private"));
            fail("deleted without permission");
        } catch (AccessDeniedException expected) {
        }
        loginAsAdmin();
        assertTrue(manager.isProductResourceConfigurationExist("e2p", "m1", "e2-private"));
    }

    @Test
    public void unknownAndUnregisteredModulesAreRefused() throws Exception {
        ProductResourceManagerRegistration product = new ProductResourceManagerRegistration("e2p", "E2 Product");
        product.addModule(new ProductResourceModuleRegistration("m2", "E2 Other Module"));
        manager.registerResourceManager(product);
        manager.unregisterResourceManager("e2p", "m2");
        try {
            manager.get(new ProductResourceIdentifier("e2p", "m2", "e2-any"));
            fail("unregistered module accepted");
        } catch (ProductResourceConfigurationException expected) {
        }
    }

    @Test
    public void failureOfTheRuntimeRollsTheChangeBack() throws Exception {
        manager.create(config("e2-rollback", 3));
        try {
            manager.setProductResourceRuntimePublisher(event -> refuse(event.getType(), ProductResourceEventType.UPDATE));
            for (String name : new String[] {"e2-rollback", "e2-unknown"}) {
                try {
                    manager.update(config(name, 9));
                    fail("update applied although the runtime refused it");
                } catch (ProductResourceConfigurationException expected) {
                }
            }
            manager.setProductResourceRuntimePublisher(event -> refuse(event.getType(), ProductResourceEventType.CREATE));
            try {
                manager.create(config("e2-new", 9));
                fail("create applied although the runtime refused it");
            } catch (ProductResourceConfigurationException expected) {
            }
        } finally {
            manager.setProductResourceRuntimePublisher(runtime);
        }
        assertEquals(3, manager.get(id("e2-rollback")).getMaxActive());
        assertFalse(manager.isProductResourceConfigurationExist("e2p", "m1", "e2-unknown"));
        assertFalse(manager.isProductResourceConfigurationExist("e2p", "m1", "e2-new"));
    }

    private static void refuse(ProductResourceEventType type, ProductResourceEventType refused) {
        if (type == refused) {
            throw new IllegalStateException("pool refused");
        }
    }

    @Test
    public void listsDescriptorsOfThisAndRemoteServers() throws Exception {
        manager.create(config("e2-local", 1));
        RemoteServer remote = new RemoteServer();
        remote.setId("e2-remote");
        manager.updateRemoteProductResources(Collections.singletonList(config("e2-far", 1)), remote);
        assertTrue(manager.listProductResourceDescriptors("e2p", "m1").contains(new ProductResourceDescriptor("e2-far", "e2-remote")));
        assertTrue(manager.listProductResourceDescriptors("e2p", "m1").contains(new ProductResourceDescriptor("e2-local", "1")));
        manager.removeRemoteProductResources(remote);
        assertFalse(manager.listProductResourceDescriptors("e2p", "m1").contains(new ProductResourceDescriptor("e2-far", "e2-remote")));
    }

    @Test
    public void inMemoryStoreKeepsInstancesByProductModuleAndName() throws Exception {
        InMemoryConfigurationStore store = new InMemoryConfigurationStore();
        ProductResourceInstance instance = new ProductResourceInstance();
        instance.setName("e2-mem");
        instance.setModule(store.getModule("e2p", "m1"));
        store.create(instance);
        assertEquals(instance, store.get("e2p", "m1", "e2-mem"));
        assertEquals(1, store.list("e2p", "m1").size());
        store.delete("e2p", "m1", "e2-mem");
        assertTrue(store.listAll().isEmpty());
    }

    @Test
    public void resourceTransitionsAreOnTheMetadataGraph() {
        InMemoryMetadataGraph graph = bean("metadataGraphProvider", InMemoryMetadataGraph.class);
        assertTrue(graph.getTransitions("TailLineage").contains(
                "platform_ProductResourceModule-[resource]->platform_ProductResourceInstance Include []"));
        assertTrue(graph.getTransitions("HeadImpactAnalysis").contains("platform_ProductResourceModule<-[module]-"
                + "platform_ProductResourceProduct-[module]->platform_ProductResourceModule Exclude []"));
    }
}
