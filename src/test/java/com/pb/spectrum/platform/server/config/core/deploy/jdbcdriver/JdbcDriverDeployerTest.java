/*
 * Checks auto-deployment of JDBC drivers. A folder with a ".jdbc" name holding the H2 jar is built
 * beside the deploy scan directory and then moved in whole. The test waits until the configuration
 * manager lists an org.h2.Driver driver with a matching resource connection registration. Deleting
 * the folder, or emptying it, must undeploy the driver again. waitFor polls a Supplier over
 * listDeployedDrivers, because the scanner acts asynchronously.
 */
package com.pb.spectrum.platform.server.config.core.deploy.jdbcdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.g1.dcg.server.scanner.ScanDirectory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDataSourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.ReadOnlyAutoDeployedException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class JdbcDriverDeployerTest extends ServerTestSupport {

    /** H2's driver jar from Maven Central, as the test's class path has it. */
    private static File h2Jar() throws Exception {
        // Turns the code source location of the H2 driver class into a File, so the jar that is
        // actually on the test class path is the one deployed.
        return Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
    }

    private static DataSourceDriver waitFor(Supplier<DataSourceDriver> lookup, boolean present) throws Exception {
        // Loops until the lookup's presence (non-null) matches the wanted state, for up to 100 ×
        // 100 ms, which is 10 s. It returns the last lookup, which may still be in the wrong
        // state; callers assert on it.
        for (int i = 0; i < 100 && (lookup.get() != null) != present; i++) {
            Thread.sleep(100);
        }
        return lookup.get();
    }

    @Test
    public void driverFolderIsDeployedAndUndeployed() throws Exception {
        loginAsAdmin();
        JdbcDataSourceConfigurationManagerImpl manager = bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManagerImpl.class);
        ResourceConnectionConfigurationManagerImpl connections = bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
        File deploy = bean("deployScanDirectory", ScanDirectory.class).getDirectory();
        // copyFileToDirectory creates the staging folder next to the deploy directory. Moving the
        // finished folder in lets the scanner see it with its jar already inside.
        File staged = new File(deploy.getParentFile(), "staged-h2.jdbc");
        FileUtils.copyFileToDirectory(h2Jar(), staged);
        File folder = new File(deploy, "h2.jdbc");
        Files.move(staged.toPath(), folder.toPath());

        // Picks the first deployed driver whose class name is org.h2.Driver, or null if there is
        // none.
        Supplier<DataSourceDriver> h2 = () -> manager.listDeployedDrivers().stream()
                .filter(d -> "org.h2.Driver".equals(d.getJdbcDriverClassName())).findFirst().orElse(null);
        DataSourceDriver driver = waitFor(h2, true);
        assertNotNull("driver deployed", driver);
        // The driver's name is the class name followed by the driver's major and minor versions.
        // For example, major 2 and minor 1 give "org.h2.Driver.2.1".
        assertEquals("org.h2.Driver." + new org.h2.Driver().getMajorVersion() + "." + new org.h2.Driver().getMinorVersion(), driver.getName());
        // The connection type is keyed by the JDBC data source factory name plus the driver name,
        // so it exists only while that driver is deployed.
        ResourceConnectionType type = new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", driver.getName());
        assertNotNull(connections.getResourceConnectionRegistration(type));
        // Auto-deployed drivers are read-only: deleteDriver must throw
        // ReadOnlyAutoDeployedException, and fail is reached only if it returns.
        try {
            manager.deleteDriver(driver.getName());
            fail("auto-deployed driver deleted");
        } catch (ReadOnlyAutoDeployedException expected) {
        }

        // Removing the folder from the deploy directory must remove both the driver and its
        // connection registration.
        FileUtils.deleteDirectory(folder);
        assertNull("driver undeployed", waitFor(h2, false));
        assertNull(connections.getResourceConnectionRegistration(type));
    }

    @Test
    public void driverTakenOutOfADeployedFolderIsUndeployed() throws Exception {
        loginAsAdmin();
        JdbcDataSourceConfigurationManagerImpl manager = bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManagerImpl.class);
        File deploy = bean("deployScanDirectory", ScanDirectory.class).getDirectory();
        File staged = new File(deploy.getParentFile(), "staged-changed.jdbc");
        FileUtils.copyFileToDirectory(h2Jar(), staged);
        File folder = new File(deploy, "changed.jdbc");
        Files.move(staged.toPath(), folder.toPath());
        Supplier<DataSourceDriver> h2 = () -> manager.listDeployedDrivers().stream()
                .filter(d -> "org.h2.Driver".equals(d.getJdbcDriverClassName())).findFirst().orElse(null);
        assertNotNull("driver deployed", waitFor(h2, true));

        // cleanDirectory removes the jar but keeps the folder, so this checks that undeployment
        // follows the folder's contents and not only the folder itself. The folder is deleted
        // afterwards to leave the deploy directory as it was.
        FileUtils.cleanDirectory(folder);
        assertNull("driver taken out undeployed", waitFor(h2, false));
        FileUtils.deleteDirectory(folder);
    }
}
