/*
 * Checks product data import directories. A directory is registered under a product name, and zip
 * packages named ".spd" placed in it are unpacked into the product data storage directory. They
 * are registered with the DataManager under the id from their metadata.json and then moved to the
 * directory's archive subfolder. Packages that are refused go to the error subfolder and leave no
 * data behind. Directories listed in app/conf/dataimportdirectories.properties are read when the
 * registry starts. pack builds test packages, and registered polls the DataManager until an id
 * appears.
 */
package com.pb.spectrum.platform.server.config.core.deploy.productdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.datamanager.DataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.productdata.registry.ProductDataImportDirectories;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ProductDataDeployerTest extends ServerTestSupport {

    /** A package holding the given entries (name, content). */
    private static File pack(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // entries alternate name and content, so an even count is needed. For example,
            // ("a.txt", "x", "b/c.dat", "y") makes two entries.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static DataDescription registered(DataManager dataManager, String id) throws Exception {
        // Scans the registered product data up to 100 times at 100 ms intervals, which is 10 s,
        // and returns null if the id never shows up.
        for (int i = 0; i < 100; i++) {
            for (DataDescription description : dataManager.getRegisterProductData()) {
                if (id.equals(description.getId())) {
                    return description;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void packageDroppedIntoRegisteredDirectoryIsDeployedAndArchived() throws Exception {
        loginAsAdmin();
        ProductDataImportDirectories directories = bean("productDataImportDirectories", ProductDataImportDirectories.class);
        DataManager dataManager = bean("dataManager", DataManager.class);
        Path in = Files.createTempDirectory("product-data-in");
        directories.register("Geo", in.toString());
        try {
            // The package is built as a .tmp file outside the watched directory and moved in under
            // its .spd name. Its entry names keep a leading "./".
            File staged = pack(Files.createTempFile("geo", ".tmp").toFile(),
                    "./metadata.json", "{\"id\":\"geo-1\",\"product\":\"Geo\",\"component\":\"Streets\",\"name\":\"streets\"}",
                    "./db/streets.dat", "data");
            Files.move(staged.toPath(), in.resolve("geo-streets.spd"));

            DataDescription description = registered(dataManager, "geo-1");
            assertNotNull("package registered", description);
            Path storage = Paths.get(bean("dataConfigurationManager", DataConfigurationManager.class).getProductDataDirectory());
            assertEquals(storage.resolve("geo-streets").normalize(), Paths.get(description.getDirectory()));
            assertTrue(Files.exists(storage.resolve("geo-streets/db/streets.dat")));
            // After deployment the package sits under archive/spectrum-product-data with a ".1"
            // suffix and is gone from the import directory.
            assertTrue(Files.exists(in.resolve("archive/spectrum-product-data/geo-streets.spd.1")));
            assertFalse(Files.exists(in.resolve("geo-streets.spd")));
        } finally {
            // Cleanup runs even when an assertion fails. File.delete only removes the storage
            // directory if it is empty.
            directories.unregister("Geo");
            dataManager.deleteProductData("geo-1");
            new File(bean("dataConfigurationManager", DataConfigurationManager.class).getProductDataDirectory()).delete();
        }
    }

    @Test
    public void refusedPackagesGoToErrorFolderAndLeaveNoData() throws Exception {
        loginAsAdmin();
        ProductDataImportDirectories directories = bean("productDataImportDirectories", ProductDataImportDirectories.class);
        Path in = Files.createTempDirectory("product-data-in");
        // Three refused packages: one with no metadata.json, one whose metadata is not JSON, and
        // one with an entry path ("../outside.dat") that leads out of its target directory.
        pack(in.resolve("broken.spd").toFile(), "readme.txt", "no metadata");
        pack(in.resolve("not-json.spd").toFile(), "metadata.json", "not json", "db/a.dat", "data");
        pack(in.resolve("outside.spd").toFile(), "metadata.json", "{\"id\":\"outside-1\"}", "../outside.dat", "data");
        // The directory is unregistered right after registering, and the assertions that follow
        // expect the packages already there to have been handled by then.
        directories.register("Broken", in.toString());
        directories.unregister("Broken");

        assertTrue(Files.exists(in.resolve("error/spectrum-product-data/broken.spd.1")));
        assertFalse(Files.exists(in.resolve("broken.spd")));
        Path storage = Paths.get(bean("dataConfigurationManager", DataConfigurationManager.class).getProductDataDirectory());
        assertTrue(Files.exists(in.resolve("error/spectrum-product-data/not-json.spd.1")));
        // Neither refused package may leave a directory in product data storage.
        assertFalse(Files.exists(storage.resolve("not-json")));
        assertFalse(Files.exists(storage.resolve("outside")));
    }

    @Test
    public void directoriesAreReadAtStartAndUnregistered() throws Exception {
        loginAsAdmin();
        ProductDataImportDirectories directories = bean("productDataImportDirectories", ProductDataImportDirectories.class);
        Path server = Files.createTempDirectory("product-data-server");
        Path in = Files.createDirectories(server.resolve("import/addresses"));
        Files.createDirectories(server.resolve("app/conf"));
        // The properties file maps a module name to an import directory; start reads it from
        // app/conf under g1.server.dir.
        Files.write(server.resolve("app/conf/dataimportdirectories.properties"),
                ("Addresses=" + in + "\n").getBytes(StandardCharsets.UTF_8));
        String serverDir = System.getProperty("g1.server.dir");
        // The registry is stopped and g1.server.dir is pointed at the temp server tree so that
        // start reads this file. The property is restored in finally even if start throws.
        directories.stop();
        System.setProperty("g1.server.dir", server.toString());
        try {
            directories.start();
        } finally {
            System.setProperty("g1.server.dir", serverDir);
        }
        // Deployed modules map each name to the canonical path of its directory.
        assertEquals(in.toFile().getCanonicalPath(), directories.getDeployedModules().get("Addresses"));

        // Unregistering a name that is not registered leaves the map unchanged.
        directories.unregister("Unknown");
        assertEquals(Collections.singleton("Addresses"), directories.getDeployedModules().keySet());
        directories.unregister("Addresses");
        assertTrue(directories.getDeployedModules().isEmpty());
    }
}
