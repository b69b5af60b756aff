/*
 * Exercises the resource connection configuration manager both directly and through its MBean on
 * the platform MBean server. It checks that connection definitions can be created, read, listed,
 * updated and deleted, that the password option comes back encrypted and never in plain text, and
 * that duplicate names and users without roles are refused. It also checks that archive-backed
 * connection types are listed only while initialised, and that a listener hears only changes made
 * while it is registered. setUp registers the "cn-type" connection before each test, so every
 * definition built by definition() fits a known type. The tests share one manager, so each deletes
 * the definitions it creates; the count of two in the first test counts every definition of the
 * factory.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class ResourceConnectionConfigurationManagerTest extends ServerTestSupport {
    /**
     * The factory class name doubles as a type key: listResourceConnectionDefinitionsType,
     * deleteConnectionDefinitionType and the listener's getType take this string, while lookups
     * through get() use the connection name "cn-type" instead.
     */
    private static final String FACTORY = "cn.TestConnectionFactory";
    /**
     * Pairs the factory class with the connection name registered in setUp; definition() stamps
     * every test definition with it.
     */
    private static final ResourceConnectionType TYPE = new ResourceConnectionType(FACTORY, "cn-type");
    /**
     * JMX operation signature for the operations here that take two String arguments.
     */
    private static final String[] TWO_STRINGS = {String.class.getName(), String.class.getName()};

    /**
     * The manager is reached both as a bean and through this server, and the assertions mix the
     * two paths, so both must lead to the same instance.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private ResourceConnectionConfigurationManagerImpl manager;

    /** A factory of a module archive, created by initializeResourceConnection. */
    public static class ArchiveFactory implements ResourceConnectionFactory {
    }

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=ResourceConnectionConfigurationManager");
        manager = bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
        // Registered with an empty archive name and a factory instance set directly, unlike the
        // archive registration in registersInitialisesResetsAndUnregistersTypes, which names
        // "cn.car" and gets no factory.
        ResourceConnectionRegistration registration = registration("cn-type", FACTORY, "");
        registration.setFactory(new ResourceConnectionFactory() { });
        // The password property is flagged true, and it is the option the first test expects to
        // find stored with an "ENC(" prefix and never as "secret".
        registration.setProperties(Arrays.asList(new PropertyMetadata("url", false), new PropertyMetadata("password", true)));
        manager.registerResourceConnection(registration);
    }

    /**
     * Builds a bare registration; the factory and property list are left for the caller to set.
     */
    private static ResourceConnectionRegistration registration(String connectionName, String factoryClass, String car) {
        ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
        registration.setConnectionName(connectionName);
        registration.setConnectionFactoryClass(factoryClass);
        registration.setCarConnectionName(car);
        return registration;
    }

    /**
     * A null id marks a new definition. Every definition carries password "secret", so each create
     * exercises the password handling.
     */
    private static ResourceConnectionDefinition definition(String id, String connectionName, String url) {
        Map<String, String> options = new HashMap<>();
        options.put("url", url);
        options.put("password", "secret");
        return new ResourceConnectionDefinition(id, connectionName, false, TYPE, options);
    }

    /**
     * Looks a definition up through the MBean by connection type name and connection name; the
     * first test relies on it returning null once the definition is deleted.
     */
    private ResourceConnectionDefinition get(String connectionName) throws Exception {
        return (ResourceConnectionDefinition) server.invoke(name, "getResourceConnectionDefinitionByName",
                new Object[] {"cn-type", connectionName}, TWO_STRINGS);
    }

    /**
     * Flattens the option list into name to value; if two options shared a name, the later one
     * would win.
     */
    private static Map<String, String> options(ResourceConnectionDefinition definition) {
        Map<String, String> options = new HashMap<>();
        definition.getOptions().forEach(o -> options.put(o.getName(), o.getValue()));
        return options;
    }

    @Test
    public void createsListsUpdatesAndDeletesConnections() throws Exception {
        manager.createConnectionDefinition(definition(null, "cn-orders", "jdbc:a"));
        manager.createConnectionDefinition(definition(null, "cn-stock", "jdbc:b"));

        ResourceConnectionDefinition orders = get("cn-orders");
        assertEquals("jdbc:a", options(orders).get("url"));
        // The stored password must not be the plain value given at create time.
        assertTrue(options(orders).get("password").startsWith("ENC("));
        // An empty argument array and signature call the no-argument list operation; no listed
        // definition may expose "secret" in any option.
        List<?> listed = (List<?>) server.invoke(name, "listResourceConnectionDefinitions", new Object[0], new String[0]);
        for (Object o : listed) {
            assertFalse(options((ResourceConnectionDefinition) o).containsValue("secret"));
        }
        // Counts both definitions just created, which holds only if no other test leaves a
        // definition of this factory behind.
        assertEquals(2, manager.listResourceConnectionDefinitionsType(FACTORY).size());

        // The update reuses the stored id and keeps the name, so it changes the existing
        // definition, whose url goes from "jdbc:a" to "jdbc:c".
        manager.updateConnectionDefinition(definition(orders.getId(), "cn-orders", "jdbc:c"));
        assertEquals("jdbc:c", options(get("cn-orders")).get("url"));

        // Both delete forms are exercised: one keyed by the connection type name "cn-type", the
        // other by the factory class name.
        server.invoke(name, "deleteConnectionDefinitionTypeName", new Object[] {"cn-orders", "cn-type"}, TWO_STRINGS);
        server.invoke(name, "deleteConnectionDefinitionType", new Object[] {"cn-stock", FACTORY}, TWO_STRINGS);
        assertNull(get("cn-orders"));
        assertNull(get("cn-stock"));
    }

    @Test
    public void duplicateNameIsRefusedOnCreateAndRename() throws Exception {
        manager.createConnectionDefinition(definition(null, "cn-dup", "jdbc:a"));
        manager.createConnectionDefinition(definition(null, "cn-other", "jdbc:b"));
        try {
            manager.createConnectionDefinition(definition(null, "cn-dup", "jdbc:c"));
            fail("duplicate name created");
        } catch (DuplicateNameException expected) {
        }
        try {
            // Renaming the second definition onto the first one's name must fail the same way a
            // duplicate create does, even with an unchanged url.
            manager.updateConnectionDefinition(definition(get("cn-other").getId(), "cn-dup", "jdbc:b"));
            fail("renamed onto an existing name");
        } catch (DuplicateNameException expected) {
        }
        // Removes both names so later tests that create or count definitions start clean.
        manager.deleteConnectionDefinitionType("cn-dup", FACTORY);
        manager.deleteConnectionDefinitionType("cn-other", FACTORY);
    }

    @Test(expected = AccessDeniedException.class)
    public void createNeedsDataSourcePermission() throws Exception {
        // A user with no roles must be stopped before anything is stored.
        loginAsUserWithoutRoles("cn-reader");
        manager.createConnectionDefinition(definition(null, "cn-denied", "jdbc:a"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registersInitialisesResetsAndUnregistersTypes() throws Exception {
        ResourceConnectionType archiveType = new ResourceConnectionType(ArchiveFactory.class.getName(), "cn-archive");
        // The archive registration names "cn.car" but has no factory, and the type must not be
        // listed until the archive is initialised.
        manager.registerResourceConnection(registration("cn-archive", ArchiveFactory.class.getName(), "cn.car"));
        assertFalse(((Set<ResourceConnectionType>) server.invoke(name, "getResourceConnectionTypes", null, null)).contains(archiveType));

        // Initialising "cn.car" with this class's loader makes the type appear; the loader is
        // where ArchiveFactory's class name can be found.
        manager.initializeResourceConnection("cn.car", getClass().getClassLoader());
        assertTrue(((Set<ResourceConnectionType>) server.invoke(name, "getResourceConnectionTypes", null, null)).contains(archiveType));
        // Uninitialising drops the type from the listed types, but the registration itself stays,
        // as the next check shows.
        manager.unInitializeResourceConnection("cn.car");
        assertFalse(manager.getResourceConnectionTypes().contains(archiveType));

        Collection<ResourceConnectionRegistration> registered = (Collection<ResourceConnectionRegistration>)
                server.invoke(name, "getRegisteredResourceConnections", null, null);
        assertTrue(registered.stream().anyMatch(r -> r.getConnectionName().equals("cn-archive")));
        // Only unregistering removes the registration from getRegisteredResourceConnections.
        manager.unregisterResourceConnection(archiveType);
        assertFalse(manager.getRegisteredResourceConnections().stream().anyMatch(r -> r.getConnectionName().equals("cn-archive")));
    }

    @Test
    public void listenersAreToldOfChangesOfTheirType() throws Exception {
        // Records event strings in the order the listener receives them.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ResourceConnectionEventListener listener = new ResourceConnectionEventListener() {
            // The manager is expected to notify this listener only for definitions of this
            // factory.
            public String getType() {
                return FACTORY;
            }

            public void updateConnection(ResourceConnectionDefinition definition) {
                events.add("update " + definition.getName());
            }

            public void removeConnection(ResourceConnectionDefinition definition) {
                events.add("remove " + definition.getName());
            }

            public void removeConnectionType(ResourceConnectionType type) {
                events.add("type " + type.getName());
            }
        };
        manager.registerListener(listener);
        manager.createConnectionDefinition(definition(null, "cn-listened", "jdbc:a"));
        manager.updateConnectionDefinition(definition(get("cn-listened").getId(), "cn-listened", "jdbc:b"));
        // Deletion is by factory class name, matching the listener's type.
        manager.deleteConnectionDefinitionType("cn-listened", FACTORY);
        // The listener is removed before the type is unregistered, so no "type" entry may reach
        // the list.
        manager.unregisterListener(listener);
        manager.unregisterResourceConnection(new ResourceConnectionType(FACTORY, "cn-gone"));
        // Across create, update and delete exactly one "update" entry and one "remove" entry are
        // expected, in that order.
        assertEquals(Arrays.asList("update cn-listened", "remove cn-listened"), events);
    }
}
