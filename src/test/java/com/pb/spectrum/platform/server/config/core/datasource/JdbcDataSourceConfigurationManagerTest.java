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
    private static final String FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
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

    private DataSourceDriver driver(String driverName, boolean readOnly) throws Exception {
        DataSourceDriver driver = new DataSourceDriver(driverName + "-id", driverName, "org.h2.Driver",
                "jdbc:h2:mem:${database}", readOnly, Arrays.asList(JdbcProperties.JDBC.USERNAME));
        manager.createDriver(driver);
        return driver;
    }

    private DataSourceConnection connection(String id, String connectionName, DataSourceDriver driver, String database) {
        DataSourceConnection connection = new DataSourceConnection(id, connectionName, driver);
        connection.getOptions().put("database", database);
        connection.getOptions().put("user", "sa");
        return connection;
    }

    @Test
    public void managesConnections() throws Exception {
        DataSourceDriver driver = driver("e1-h2", false);
        manager.createConnection(connection(null, "e1-conn", driver, "e1a"));
        DataSourceConnection stored = (DataSourceConnection) server.invoke(name, "getConnectionByName", new Object[] {"e1-conn"}, STRING);
        assertEquals("e1-h2", stored.getDataSourceDriver().getName());
        assertEquals("e1a", stored.getOptions().get("database"));
        List<?> connections = (List<?>) server.invoke(name, "listConnections", new Object[0], new String[0]);
        assertTrue(connections.stream().anyMatch(c -> ((DataSourceConnection) c).getName().equals("e1-conn")));
        assertEquals(1, manager.findConnectionsForDriver("e1-h2").size());

        // an update evicts the runtime's open connection (the JDBC manager listens to the connection events)
        Connection open = bean("jdbcRuntime", JdbcRuntime.class).getConnection(stored);
        manager.updateConnection(connection(stored.getId(), "e1-conn", driver, "e1b"));
        assertTrue(open.isClosed());
        assertEquals("e1b", manager.getConnectionByName("e1-conn").getOptions().get("database"));

        server.invoke(name, "deleteConnection", new Object[] {"e1-conn"}, STRING);
        assertNull(manager.getConnectionByName("e1-conn"));
    }

    @Test
    public void aStoredPasswordOpensTheDatabase() throws Exception {
        DataSourceDriver driver = new DataSourceDriver("e1-pw-id", "e1-pw", "org.h2.Driver", "jdbc:h2:mem:${database}",
                false, Arrays.asList(JdbcProperties.JDBC.USERNAME, JdbcProperties.JDBC.PASSWORD));
        manager.createDriver(driver);
        DataSourceConnection connection = connection(null, "e1-pw-conn", driver, "e1pw");
        connection.getOptions().put("password", "e1-secret");
        manager.createConnection(connection);
        // JMX shows the password hidden; the runtime recovers it when it opens the connection
        DataSourceConnection stored = (DataSourceConnection) server.invoke(name, "getConnectionByName", new Object[] {"e1-pw-conn"}, STRING);
        assertTrue(stored.getOptions().get("password").startsWith("ENC("));
        try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:e1pw", "sa", "e1-secret")) {
            bean("jdbcRuntime", JdbcRuntime.class).getConnection(stored);
        }
        assertTrue(manager.findConnectionsForDriver("e1-pw").get(0).getOptions().get("password").startsWith("ENC("));
    }

    @Test
    public void refusesDuplicateNameRenameAndBadPort() throws Exception {
        DataSourceDriver driver = driver("e1-h2-rules", false);
        manager.createConnection(connection(null, "e1-dup", driver, "e1c"));
        try {
            manager.createConnection(connection(null, "e1-dup", driver, "e1c"));
            fail("duplicate connection name");
        } catch (DuplicateNameException expected) {
        }
        DataSourceConnection stored = manager.getConnectionByName("e1-dup");
        try {
            manager.updateConnection(connection(stored.getId(), "e1-renamed", driver, "e1c"));
            fail("rename");
        } catch (DataSourceConfigurationException expected) {
        }
        DataSourceConnection badPort = connection(null, "e1-port", driver, "e1c");
        badPort.getOptions().put("port", "80a");
        try {
            manager.createConnection(badPort);
            fail("bad port");
        } catch (DataSourceConfigurationException expected) {
        }
    }

    @Test
    public void managesDrivers() throws Exception {
        DataSourceDriver driver = driver("e1-driver", false);
        try {
            driver("e1-driver", false);
            fail("duplicate driver");
        } catch (DuplicateNameException expected) {
        }
        driver.setConnectionStringTemplate("jdbc:h2:mem:${database};MODE=${mode}");
        manager.updateDriver(driver);
        DataSourceDriver stored = (DataSourceDriver) server.invoke(name, "getDriverByName", new Object[] {"e1-driver"}, STRING);
        assertEquals("jdbc:h2:mem:${database};MODE=${mode}", stored.getConnectionStringTemplate());
        assertTrue(manager.listDataSourceDrivers().stream().anyMatch(d -> d.getName().equals("e1-driver")));
        List<?> deployed = (List<?>) server.invoke(name, "listDeployedDrivers", new Object[0], new String[0]);
        assertFalse(deployed.stream().anyMatch(d -> "e1-driver".equals(((DataSourceDriver) d).getName())));

        // the driver is registered as a connection type while it exists (G5)
        ResourceConnectionConfigurationManagerImpl connections = bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
        ResourceConnectionType type = new ResourceConnectionType(FACTORY, "e1-driver");
        assertEquals(3, connections.getResourceConnectionRegistration(type).getProperties().size());
        manager.deleteDriver("e1-driver");
        assertNull(connections.getResourceConnectionRegistration(type));
        assertNull(manager.getDriverByName("e1-driver"));
    }

    @Test
    public void refusesDeletingUnknownUsedAndReadOnlyDrivers() throws Exception {
        try {
            manager.deleteDriver("e1-none");
            fail("unknown driver");
        } catch (DriverNotFoundException expected) {
        }
        DataSourceDriver driver = driver("e1-used", false);
        manager.createConnection(connection(null, "e1-user", driver, "e1d"));
        try {
            manager.deleteDriver("e1-used");
            fail("driver in use");
        } catch (DriverReferenceException expected) {
        }
        driver("e1-readonly", true);
        try {
            manager.deleteDriver("e1-readonly");
            fail("read-only driver");
        } catch (ReadOnlyException expected) {
        }
    }

    @Test
    public void maxItemsIsKept() throws Exception {
        server.setAttribute(name, new Attribute("MaxItems", 500));
        assertEquals(500, server.getAttribute(name, "MaxItems"));
        assertEquals(500, new JdbcDataSourceConfigurationManagerImpl().getMaxItems());
        server.setAttribute(name, new Attribute("MaxItems", 0));
        assertEquals(2000, server.getAttribute(name, "MaxItems"));
    }

    @Test(expected = AccessDeniedException.class)
    public void connectionNeedsCreatePermission() throws Exception {
        DataSourceDriver driver = driver("e1-h2-denied", false);
        loginAsUserWithoutRoles("e1-reader");
        manager.createConnection(connection(null, "e1-denied", driver, "e1e"));
    }
}
