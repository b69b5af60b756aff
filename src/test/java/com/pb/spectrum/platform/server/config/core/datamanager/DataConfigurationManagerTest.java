/*
 * Checks how product data is found, listed and deleted. The configuration bean is pointed at a
 * temporary folder and restarted so that it finds a data set under "sets". A second data set
 * elsewhere is registered through the DataManager, and both must be listed over JMX. Deleting the
 * scanned set must remove its folder and leave only the registered one. The original directory is
 * restored and the bean restarted in finally, so later tests see the usual setup.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataConfigurationManagerTest extends ServerTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates root/sets/<id>/metadata.json holding a minimal JSON description whose id matches the
     * folder name, and returns that folder.
     */
    private static Path dataSet(File root, String id) throws Exception {
        Path dir = root.toPath().resolve("sets").resolve(id);
        Files.createDirectories(dir);
        Files.write(dir.resolve("metadata.json"), ("{\"id\":\"" + id + "\",\"product\":\"p\",\"component\":\"c\","
                + "\"name\":\"n\",\"tables\":\"t\"}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scansRegistersListsAndDeletesProductData() throws Exception {
        loginAsAdmin();
        DataConfigurationManager configuration = bean("dataConfigurationManager", DataConfigurationManager.class);
        DataManager dataManager = bean("dataManager", DataManager.class);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=DataConfigurationManager");
        // Saved so finally can restore it. After start, the product data directory must equal the
        // path passed to setDataStorageDirectory.
        String directory = configuration.getProductDataDirectory();
        try {
            File root = folder.getRoot();
            Path scanned = dataSet(root, "pd-scanned");
            configuration.setDataStorageDirectory(root.getAbsolutePath());
            // start() runs again with the new directory, which is how "pd-scanned" becomes known.
            configuration.start();
            assertEquals(root.getAbsolutePath(), server.getAttribute(name, "ProductDataDirectory"));

            // This set lives under "deploy", not "sets", so it is known only through
            // registerProductData and keeps its own directory.
            Path deployed = dataSet(folder.newFolder("deploy"), "pd-deployed");
            DataDescription description = MetaDataManager.getDescriptions(deployed.resolve("metadata.json"));
            description.setDirectory(deployed.toString());
            dataManager.registerProductData(description);
            Collection<DataDescription> listed = (Collection<DataDescription>) server.getAttribute(name, "RegisterProductData");
            // Two entries: the scanned set and the registered one.
            assertEquals(2, listed.size());

            // Deleting the scanned set removes its folder from disk. The remaining entry is
            // checked by its directory to prove it is the deployed set.
            dataManager.deleteProductData("pd-scanned");
            assertFalse(Files.exists(scanned));
            assertEquals(1, dataManager.getRegisterProductData().size());
            assertTrue(dataManager.getRegisterProductData().iterator().next().getDirectory().equals(deployed.toString()));
        } finally {
            configuration.setDataStorageDirectory(directory);
            configuration.start();
        }
    }
}
