/*
 * Loads a deployed driver's class through the driver's own class loader, instantiates it, and
 * appends the reported version to the driver's name, which also becomes its auto-deployed name.
 * The class loader and class name must be set first.
 */
package com.pb.spectrum.platform.server.config.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

import java.sql.Driver;

public class JdbcDriverUtils {

	public static void initializeDriver(final DataSourceDriver dataSourceDriver) throws ClassNotFoundException, DeploymentException {
		Driver driver = createDriver(dataSourceDriver);
		// For major version 4 and minor 2, the name org.x.Driver becomes org.x.Driver.4.2.
		String version = driver.getMajorVersion() + "." + driver.getMinorVersion();
		dataSourceDriver.setName(dataSourceDriver.getName() + "." + version);
		dataSourceDriver.setAutoDeployedName(dataSourceDriver.getName());
	}

	/**
	 * A ClassNotFoundException from loadClass propagates unchanged. If instantiation fails with a
	 * cause of that type, the cause is rethrown; any other instantiation failure becomes a
	 * DeploymentException.
	 */
	public static Driver createDriver(final DataSourceDriver dataSourceDriver) throws ClassNotFoundException, DeploymentException {
		Driver driver = null;
		try {
			Class<?> driverClass = dataSourceDriver.getClassLoader().loadClass(dataSourceDriver.getJdbcDriverClassName());
			driver = (Driver) driverClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			Exception cause = (Exception) e.getCause();
			if (cause instanceof ClassNotFoundException)
				throw (ClassNotFoundException) cause;
			else
				throw new DeploymentException(e);
		}

		return driver;
	}
}
