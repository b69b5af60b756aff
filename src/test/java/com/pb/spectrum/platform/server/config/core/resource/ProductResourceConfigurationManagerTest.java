/*
 * Tests the product resource configuration manager against an in-memory runtime publisher. setUp
 * logs in as admin and registers product pr-product with module m1, and the id and config helpers
 * build every identifier and configuration under that pair. The tests cover create, get, list,
 * update and delete, including propagation to the runtime and removal of the resource's expiration
 * setting. They also check the permission refusal, the refusal of unregistered modules, rollback
 * when the publisher throws, and descriptors of local and remote resources. Finally they use the
 * in-memory store directly and check the resource transitions on the metadata graph.
 */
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
        // This runtime is the publisher the manager sends events to. The tests read it to confirm
        // changes reached the runtime, and the rollback test puts it back as publisher.
        runtime = bean("productResourceRuntimePublisher", InMemoryProductResourceRuntime.class);
        ProductResourceManagerRegistration product = new ProductResourceManagerRegistration("pr-product", "Resource Test Product");
        product.addModule(new ProductResourceModuleRegistration("m1", "Resource Test Module"));
        // Registration runs before every test, so each test can use module m1 without its own
        // setup.
        manager.registerResourceManager(product);
    }

    private static ProductResourceIdentifier id(String name) {
        return new ProductResourceIdentifier("pr-product", "m1", name);
    }

    private static ProductResourceConfiguration config(String name, int maxActive) {
        // Every configuration carries the same single url property; only the name and maxActive
        // differ.
        ProductResourceConfiguration config = new ProductResourceConfiguration(id(name), Collections.singletonMap("url", "jdbc:pr"));
        config.setMaxActive(maxActive);
        return config;
    }

    @Test
    public void createsGetsListsUpdatesAndDeletesResources() throws Exception {
        manager.create(config("pr-pool", 5));
        assertTrue(manager.isProductResourceConfigurationExist("pr-product", "m1", "pr-pool"));
        assertEquals(5, manager.get(id("pr-pool")).getMaxActive());
        manager.update(config("pr-pool", 7));
        assertEquals(7, manager.get(id("pr-pool")).getMaxActive());
        // Checks that the update reached the runtime copy as well as the stored configuration.
        assertEquals(7, runtime.getResource(id("pr-pool")).getMaxActive());
        assertTrue(manager.listProductResourceConfigurations().stream().anyMatch(c -> c.getId().equals(id("pr-pool"))));
        // A count of exactly 1 also shows the update replaced the entry rather than adding a
        // second one with the same id.
        assertEquals(1, manager.listProductResourceConfigurations("pr-product", "m1").stream().filter(c -> c.getId().equals(id("pr-pool"))).count());

        // An expiration setting with warning period 999 is attached to the resource before it is
        // deleted. After the delete the period read back must no longer be 999, so delete is
        // expected to drop the resource's expiration setting too.
        ExpirationConfigurationManager expiry = bean("expirationConfigurationManager", ExpirationConfigurationManager.class);
        ExpirationConfiguration expiration = new ExpirationConfiguration();
        expiration.setId(id("pr-pool"));
        expiration.setWarningPeriod(999);
        expiry.setExpirationConfiguration(expiration);
        manager.delete(id("pr-pool"));
        // For a registered module, a missing resource gives null rather than an exception.
        assertNull(manager.get(id("pr-pool")));
        assertNull(runtime.getResource(id("pr-pool")));
        assertTrue(expiry.getExpirationConfiguration(id("pr-pool")).getWarningPeriod() != 999);
    }

    @Test
    public void resourceIsNotDeletedWithoutPermission() throws Exception {
        manager.create(config("pr-private", 1));
        // Switching to a user with no roles makes the delete fail with Spring Security's
        // AccessDeniedException.
        loginAsUserWithoutRoles("pr-user");
        try {
            manager.delete(id("pr-private"));
            fail("deleted without permission");
        } catch (AccessDeniedException expected) {
        }
        // The admin login is restored before checking that the resource survived the refused
        // delete.
        loginAsAdmin();
        assertTrue(manager.isProductResourceConfigurationExist("pr-product", "m1", "pr-private"));
    }

    @Test
    public void unknownAndUnregisteredModulesAreRefused() throws Exception {
        ProductResourceManagerRegistration product = new ProductResourceManagerRegistration("pr-product", "Resource Test Product");
        product.addModule(new ProductResourceModuleRegistration("m2", "Resource Test Other Module"));
        // Module m2 is registered and at once unregistered. A get on it must then throw
        // ProductResourceConfigurationException, unlike the null returned for a missing name in a
        // registered module.
        manager.registerResourceManager(product);
        manager.unregisterResourceManager("pr-product", "m2");
        try {
            manager.get(new ProductResourceIdentifier("pr-product", "m2", "pr-any"));
            fail("unregistered module accepted");
        } catch (ProductResourceConfigurationException expected) {
        }
    }

    @Test
    public void failureOfTheRuntimeRollsTheChangeBack() throws Exception {
        manager.create(config("pr-rollback", 3));
        try {
            // The publisher is replaced by a lambda that throws only for UPDATE events. The
            // existing pr-rollback and the never-created pr-unknown are both updated, and each
            // update must fail.
            manager.setProductResourceRuntimePublisher(event -> refuse(event.getType(), ProductResourceEventType.UPDATE));
            for (String name : new String[] {"pr-rollback", "pr-unknown"}) {
                try {
                    manager.update(config(name, 9));
                    fail("update applied although the runtime refused it");
                } catch (ProductResourceConfigurationException expected) {
                }
            }
            // Now only CREATE events are refused, so creating pr-new must fail.
            manager.setProductResourceRuntimePublisher(event -> refuse(event.getType(), ProductResourceEventType.CREATE));
            try {
                manager.create(config("pr-new", 9));
                fail("create applied although the runtime refused it");
            } catch (ProductResourceConfigurationException expected) {
            }
        } finally {
            // The finally block puts the real runtime back even when fail() throws, so the
            // assertions below and later tests use it.
            manager.setProductResourceRuntimePublisher(runtime);
        }
        // maxActive still 3 shows the refused update to 9 was rolled back. The two checks below
        // show that neither the failed update of pr-unknown nor the failed create of pr-new left
        // an entry.
        assertEquals(3, manager.get(id("pr-rollback")).getMaxActive());
        assertFalse(manager.isProductResourceConfigurationExist("pr-product", "m1", "pr-unknown"));
        assertFalse(manager.isProductResourceConfigurationExist("pr-product", "m1", "pr-new"));
    }

    /**
     * Throws IllegalStateException only when the event type is the refused one, and lets every
     * other type pass. The manager is expected to turn this failure into
     * ProductResourceConfigurationException.
     */
    private static void refuse(ProductResourceEventType type, ProductResourceEventType refused) {
        if (type == refused) {
            throw new IllegalStateException("pool refused");
        }
    }

    @Test
    public void listsDescriptorsOfThisAndRemoteServers() throws Exception {
        manager.create(config("pr-local", 1));
        RemoteServer remote = new RemoteServer();
        remote.setId("pr-remote");
        // The remote server pr-remote reports a single resource, pr-far, under pr-product/m1.
        manager.updateRemoteProductResources(Collections.singletonList(config("pr-far", 1)), remote);
        assertTrue(manager.listProductResourceDescriptors("pr-product", "m1").contains(new ProductResourceDescriptor("pr-far", "pr-remote")));
        // The local resource's descriptor carries server id "1", while the remote one carries the
        // remote server's id.
        assertTrue(manager.listProductResourceDescriptors("pr-product", "m1").contains(new ProductResourceDescriptor("pr-local", "1")));
        // Removing the remote server must drop its descriptors from the listing.
        manager.removeRemoteProductResources(remote);
        assertFalse(manager.listProductResourceDescriptors("pr-product", "m1").contains(new ProductResourceDescriptor("pr-far", "pr-remote")));
    }

    @Test
    public void inMemoryStoreKeepsInstancesByProductModuleAndName() throws Exception {
        // A fresh store is used on its own, apart from the manager and the registration made in
        // setUp.
        InMemoryConfigurationStore store = new InMemoryConfigurationStore();
        ProductResourceInstance instance = new ProductResourceInstance();
        instance.setName("pr-mem");
        instance.setModule(store.getModule("pr-product", "m1"));
        store.create(instance);
        assertEquals(instance, store.get("pr-product", "m1", "pr-mem"));
        assertEquals(1, store.list("pr-product", "m1").size());
        store.delete("pr-product", "m1", "pr-mem");
        // Deleting the only instance leaves the store completely empty.
        assertTrue(store.listAll().isEmpty());
    }

    @Test
    public void resourceTransitionsAreOnTheMetadataGraph() {
        // The transitions are compared as exact strings, so any change to their format breaks
        // these checks.
        InMemoryMetadataGraph graph = bean("metadataGraphProvider", InMemoryMetadataGraph.class);
        assertTrue(graph.getTransitions("TailLineage").contains(
                "platform_ProductResourceModule-[resource]->platform_ProductResourceInstance Include []"));
        assertTrue(graph.getTransitions("HeadImpactAnalysis").contains("platform_ProductResourceModule<-[module]-"
                + "platform_ProductResourceProduct-[module]->platform_ProductResourceModule Exclude []"));
    }
}
