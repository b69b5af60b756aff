/*
 * Exercises the JDBC data source manager against in-memory H2 databases. It covers creating,
 * reading, updating and deleting connections and drivers. It also checks the refusals: duplicate
 * names, renames, a non-numeric port, deleting a driver that is missing, in use or read-only, and
 * creating without permission. Every test logs in as admin first and works partly through the JMX
 * MBean and partly through the bean, which must share state. Each test uses its own driver,
 * connection and database names.
 */
package com.pb.spectrum.platform.server.config.core.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.jdbc.JdbcProperties;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.DriverNotFoundException;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.DriverReferenceException;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDataSourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.ReadOnlyException;
import com.pb.spectrum.platform.server.stubs.jdbc.JdbcRuntime;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class JdbcDataSourceConfigurationManagerTest extends ServerTestSupport {
    /**
     * Factory part of the connection type that each driver is registered under. It is paired with
     * the driver name to look that registration up.
     */
    private static final String FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
    /**
     * Signature for the MBean operations that take a single String.
     */
    private static final String[] STRING = {String.class.getName()};
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private JdbcDataSourceConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=JdbcDataSourceConfigurationManager");
        manager = bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManagerImpl.class);
    }

    /**
     * The id is the name plus "-id", and the URL template fills ${database} from the connection
     * options. Only USERNAME is listed as a property. The readOnly flag decides whether deletion
     * is refused later. The driver is created at once, so a repeated name throws here.
     */
    private DataSourceDriver driver(String driverName, boolean readOnly) throws Exception {
        DataSourceDriver driver = new DataSourceDriver(driverName + "-id", driverName, "org.h2.Driver",
                "jdbc:h2:mem:${database}", readOnly, Arrays.asList(JdbcProperties.JDBC.USERNAME));
        manager.createDriver(driver);
        return driver;
    }

    /**
     * A null id lets the manager create a new connection, while updates pass the stored id.
     * "database" fills the URL template, and "sa" is H2's default user.
     */
    private DataSourceConnection connection(String id, String connectionName, DataSourceDriver driver, String database) {
        DataSourceConnection connection = new DataSourceConnection(id, connectionName, driver);
        connection.getOptions().put("database", database);
        connection.getOptions().put("user", "sa");
        return connection;
    }

    @Test
    public void managesConnections() throws Exception {
        DataSourceDriver driver = driver("jdbc-h2", false);
        manager.createConnection(connection(null, "jdbc-conn", driver, "jdbca"));
        // Read back over JMX by name, with the driver resolved by its name.
        DataSourceConnection stored = (DataSourceConnection) server.invoke(name, "getConnectionByName", new Object[] {"jdbc-conn"}, STRING);
        assertEquals("jdbc-h2", stored.getDataSourceDriver().getName());
        assertEquals("jdbca", stored.getOptions().get("database"));
        List<?> connections = (List<?>) server.invoke(name, "listConnections", new Object[0], new String[0]);
        assertTrue(connections.stream().anyMatch(c -> ((DataSourceConnection) c).getName().equals("jdbc-conn")));
        assertEquals(1, manager.findConnectionsForDriver("jdbc-h2").size());

        // an update evicts the runtime's open connection (the JDBC manager listens to the connection events)
        Connection open = bean("jdbcRuntime", JdbcRuntime.class).getConnection(stored);
        // Same id and name with a new database, so this is an update rather than a rename.
        manager.updateConnection(connection(stored.getId(), "jdbc-conn", driver, "jdbcb"));
        assertTrue(open.isClosed());
        assertEquals("jdbcb", manager.getConnectionByName("jdbc-conn").getOptions().get("database"));

        // After deletion by name, lookup returns null rather than throwing.
        server.invoke(name, "deleteConnection", new Object[] {"jdbc-conn"}, STRING);
        assertNull(manager.getConnectionByName("jdbc-conn"));
    }

    @Test
    public void aStoredPasswordOpensTheDatabase() throws Exception {
        // This driver also lists PASSWORD, so the password option takes part in opening the
        // connection.
        DataSourceDriver driver = new DataSourceDriver("jdbc-pw-id", "jdbc-pw", "org.h2.Driver", "jdbc:h2:mem:${database}",
                false, Arrays.asList(JdbcProperties.JDBC.USERNAME, JdbcProperties.JDBC.PASSWORD));
        manager.createDriver(driver);
        DataSourceConnection connection = connection(null, "jdbc-pw-conn", driver, "jdbcpw");
        connection.getOptions().put("password", "jdbc-secret");
        manager.createConnection(connection);
        // JMX shows the password hidden; the runtime recovers it when it opens the connection
        DataSourceConnection stored = (DataSourceConnection) server.invoke(name, "getConnectionByName", new Object[] {"jdbc-pw-conn"}, STRING);
        // The password is shown with an "ENC(" prefix rather than the plain value, both over JMX
        // and on the bean.
        assertTrue(stored.getOptions().get("password").startsWith("ENC("));
        // The outside connection creates "jdbcpw" with this password and keeps it alive. The
        // runtime's open succeeds only if it recovers the real password from the stored value.
        // Closing the outside connection drops the in-memory database.
        try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:jdbcpw", "sa", "jdbc-secret")) {
            bean("jdbcRuntime", JdbcRuntime.class).getConnection(stored);
        }
        assertTrue(manager.findConnectionsForDriver("jdbc-pw").get(0).getOptions().get("password").startsWith("ENC("));
    }

    @Test
    public void refusesDuplicateNameRenameAndBadPort() throws Exception {
        DataSourceDriver driver = driver("jdbc-h2-rules", false);
        manager.createConnection(connection(null, "jdbc-dup", driver, "jdbcc"));
        try {
            // Same name again, so DuplicateNameException.
            manager.createConnection(connection(null, "jdbc-dup", driver, "jdbcc"));
            fail("duplicate connection name");
        } catch (DuplicateNameException expected) {
        }
        DataSourceConnection stored = manager.getConnectionByName("jdbc-dup");
        try {
            // The stored id with a different name is a rename, which is refused.
            manager.updateConnection(connection(stored.getId(), "jdbc-renamed", driver, "jdbcc"));
            fail("rename");
        } catch (DataSourceConfigurationException expected) {
        }
        DataSourceConnection badPort = connection(null, "jdbc-port", driver, "jdbcc");
        // "80a" is not a number, so creation must fail.
        badPort.getOptions().put("port", "80a");
        try {
            manager.createConnection(badPort);
            fail("bad port");
        } catch (DataSourceConfigurationException expected) {
        }
    }

    @Test
    public void managesDrivers() throws Exception {
        DataSourceDriver driver = driver("jdbc-driver", false);
        try {
            // Same name and so the same "-id" id, so the second create is refused.
            driver("jdbc-driver", false);
            fail("duplicate driver");
        } catch (DuplicateNameException expected) {
        }
        // Adds a ${mode} placeholder, which is stored and read back verbatim.
        driver.setConnectionStringTemplate("jdbc:h2:mem:${database};MODE=${mode}");
        manager.updateDriver(driver);
        DataSourceDriver stored = (DataSourceDriver) server.invoke(name, "getDriverByName", new Object[] {"jdbc-driver"}, STRING);
        assertEquals("jdbc:h2:mem:${database};MODE=${mode}", stored.getConnectionStringTemplate());
        assertTrue(manager.listDataSourceDrivers().stream().anyMatch(d -> d.getName().equals("jdbc-driver")));
        List<?> deployed = (List<?>) server.invoke(name, "listDeployedDrivers", new Object[0], new String[0]);
        // A driver created through the manager is not among the deployed drivers.
        assertFalse(deployed.stream().anyMatch(d -> "jdbc-driver".equals(((DataSourceDriver) d).getName())));

        // the driver is registered as a connection type while it exists (G5)
        ResourceConnectionConfigurationManagerImpl connections = bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
        ResourceConnectionType type = new ResourceConnectionType(FACTORY, "jdbc-driver");
        // While the driver exists, its connection type registration exposes three properties.
        assertEquals(3, connections.getResourceConnectionRegistration(type).getProperties().size());
        manager.deleteDriver("jdbc-driver");
        // Deleting the driver also removes that registration.
        assertNull(connections.getResourceConnectionRegistration(type));
        assertNull(manager.getDriverByName("jdbc-driver"));
    }

    @Test
    public void refusesDeletingUnknownUsedAndReadOnlyDrivers() throws Exception {
        try {
            // An unknown name fails with DriverNotFoundException.
            manager.deleteDriver("jdbc-none");
            fail("unknown driver");
        } catch (DriverNotFoundException expected) {
        }
        DataSourceDriver driver = driver("jdbc-used", false);
        manager.createConnection(connection(null, "jdbc-user", driver, "jdbcd"));
        try {
            // The connection "jdbc-user" still uses this driver, so deletion is refused.
            manager.deleteDriver("jdbc-used");
            fail("driver in use");
        } catch (DriverReferenceException expected) {
        }
        driver("jdbc-readonly", true);
        try {
            // The read-only flag blocks deletion even though no connection uses the driver.
            manager.deleteDriver("jdbc-readonly");
            fail("read-only driver");
        } catch (ReadOnlyException expected) {
        }
    }

    @Test
    public void maxItemsIsKept() throws Exception {
        // A freshly constructed manager also reports 500, so the value is held beyond a single
        // bean instance.
        server.setAttribute(name, new Attribute("MaxItems", 500));
        assertEquals(500, server.getAttribute(name, "MaxItems"));
        assertEquals(500, new JdbcDataSourceConfigurationManagerImpl().getMaxItems());
        // Zero is not kept, and the default 2000 is reported instead.
        server.setAttribute(name, new Attribute("MaxItems", 0));
        assertEquals(2000, server.getAttribute(name, "MaxItems"));
    }

    @Test(expected = AccessDeniedException.class)
    public void connectionNeedsCreatePermission() throws Exception {
        // The driver is created while still admin, so only the connection create runs without
        // roles.
        DataSourceDriver driver = driver("jdbc-h2-denied", false);
        loginAsUserWithoutRoles("jdbc-reader");
        manager.createConnection(connection(null, "jdbc-denied", driver, "jdbce"));
    }
}
