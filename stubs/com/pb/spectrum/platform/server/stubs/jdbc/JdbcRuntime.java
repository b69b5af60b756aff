// Stands in for the runtime's side of JDBC (JdbcDataSourceRuntimePublisher and
// JdbcDataSourceResourceConnectionFactoryProvider): a published driver is registered back as a
// connection type and an unpublished one unregistered, as the runtime does; connections are opened
// with the driver's own class loader and kept open by name until their definition changes.
package com.pb.spectrum.platform.server.stubs.jdbc;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.impl.PersistentResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDataSourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimePublisher;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcRuntime implements JdbcDataSourceRuntimePublisher, JdbcDataSourceResourceConnectionFactoryProvider {
    private static final Log log = LogFactory.getLog(JdbcRuntime.class);
    private final Map<String, Connection> open = new ConcurrentHashMap<String, Connection>();
    private JdbcDataSourceConfigurationManagerImpl jdbcDataSourceConfigurationManager;
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;

    public void setJdbcDataSourceConfigurationManager(JdbcDataSourceConfigurationManagerImpl manager) {
        this.jdbcDataSourceConfigurationManager = manager;
    }

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager manager) {
        this.resourceConnectionConfigurationManager = manager;
    }

    @Override
    public void publishDriver(DataSourceDriver driver) {
        jdbcDataSourceConfigurationManager.publishDriver(driver);
    }

    @Override
    public void unpublishDriver(String name, String jdbcDriverClassName) {
        try {
            resourceConnectionConfigurationManager.unregisterResourceConnection(
                    new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", name));
        } catch (Exception e) {
            log.warn("Unable to unregister driver " + name, e);
        }
    }

    @Override
    public void removeConnection(DataSourceConnection connection) {
        Connection c = open.remove(connection.getName());
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
                log.warn("Unable to close " + connection.getName(), e);
            }
        }
    }

    @Override
    public ResourceConnectionFactory createFactory(DataSourceDriver driver) {
        return new JdbcConnectionFactory(driver);
    }

    /** The runtime's open connection of that name, opened on first use. */
    public Connection getConnection(DataSourceConnection connection) throws Exception {
        Connection c = open.get(connection.getName());
        if (c == null || c.isClosed()) {
            c = new JdbcConnectionFactory(connection.getDataSourceDriver()).connect(connection.getOptions());
            open.put(connection.getName(), c);
        }
        return c;
    }

    /** Opens connections of one driver: the URL is the template filled from the options, or the url option. */
    public static class JdbcConnectionFactory implements ResourceConnectionFactory {
        private final DataSourceDriver driver;

        JdbcConnectionFactory(DataSourceDriver driver) {
            this.driver = driver;
        }

        public Connection connect(Map<String, String> given) throws Exception {
            // the masked option's value is recovered only here, where the connection is opened
            Map<String, String> options = new HashMap<String, String>(given);
            options.replaceAll((option, value) -> PersistentResourceConnectionDefinition.reveal(value));
            String url = options.get("url");
            if (StringUtils.isNotBlank(driver.getConnectionStringTemplate())) {
                url = driver.getConnectionStringTemplate();
                for (Map.Entry<String, String> option : options.entrySet()) {
                    url = url.replace("${" + option.getKey() + "}", option.getValue());
                }
            }
            Properties properties = new Properties();
            for (String key : new String[] {"user", "password"}) {
                if (options.get(key) != null) {
                    properties.setProperty(key, options.get(key));
                }
            }
            ClassLoader loader = driver.getClassLoader() != null ? driver.getClassLoader() : getClass().getClassLoader();
            Driver jdbc = (Driver) loader.loadClass(driver.getJdbcDriverClassName()).newInstance();
            Connection connection = jdbc.connect(url, properties);
            if (connection == null) {
                throw new SQLException("Driver " + driver.getName() + " does not accept " + url);
            }
            return connection;
        }
    }
}
