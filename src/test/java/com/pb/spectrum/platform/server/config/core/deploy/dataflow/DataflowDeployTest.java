/*
 * Checks dataflow deployment end to end. Each test exports a dataflow definition through the
 * configuration manager into an XML file and hands it to the deployer, either directly or by
 * dropping it into the server's deploy folder. It then checks where the file ended up and whether
 * the dataflow now exists and is exposed. A successful import leaves a copy with a ".1" suffix
 * under the import archive directory's dataflow subfolder, and a failed one leaves it under the
 * error directory. Imports started by the scanner or by a stage registration finish on other
 * threads, so the tests poll for the archived file.
 */
package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.core.ConfigSystemUtils;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.Dataflows;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryStageRuntime;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

public class DataflowDeployTest extends ServerTestSupport {
    private DataflowConfigurationManagerImpl manager;
    private DataflowDeployer deployer;
    private File folder;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
        deployer = bean("dataflowDeployer", DataflowDeployer.class);
        // Each test gets a fresh temp directory to build files in, kept apart from the deploy
        // folder.
        folder = Files.createTempDirectory("dataflows").toFile();
    }

    /** Writes the dataflow as a file of the given name in the directory. */
    private File write(File directory, String fileName, DataflowVersionDefinition dataflow, boolean exposed)
            throws Exception {
        // The exported XML carries exposed="false", and the text replacement sets the wanted flag:
        // with exposed = true it becomes exposed="true". If the export lacked that exact text, the
        // flag would be ignored.
        String xml = manager.exportDataflow(dataflow).replace("exposed=\"false\"", "exposed=\"" + exposed + "\"");
        File file = new File(directory, fileName);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File archived(String dir, String fileName) {
        // The archive path is dir/dataflow/name.1, so archived(X, "dep-drop.df") gives
        // X/dataflow/dep-drop.df.1; the error directory uses the same layout.
        return new File(new File(dir, "dataflow"), fileName + ".1");
    }

    /** Waits up to 20 s for the file, as imports run on the scanner's and the event thread. */
    private static File await(File file) throws InterruptedException {
        // Polls 100 times at 200 ms, which is 20 s. It returns the file whether or not it
        // appeared, so the caller's assertion is what fails on a timeout.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(200);
        }
        return file;
    }

    private boolean isExposed(String name) throws Exception {
        return bean("exposureConfigurationManager", ExposureConfigurationManager.class)
                .isEntityExposed(name, EntityType.Dataflow);
    }

    @SuppressWarnings("unchecked")
    private static List<String> unsatisfiedDependencies() throws Exception {
        // Reads the controller's JMX attribute from the platform MBean server; its entries have
        // the form "dataflow->stage", such as "dep-wait->dep-stage".
        return (List<String>) ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("com.pb.spectrum.platform.config:manager=DataflowImportController"),
                "UnsatisfiedDependencies");
    }

    @Test
    public void deploysAFileDroppedIntoTheDeployFolder() throws Exception {
        File file = write(folder, "dep-drop.df", Dataflows.job("dep-drop"), true);
        File deployFolder = new File(System.getProperty("g1.server.home"), "deploy");
        // The file is written in the temp folder first and only then moved under the deploy
        // folder, for the scanner to import.
        Files.move(file.toPath(), new File(deployFolder, file.getName()).toPath());

        // The archived copy appearing signals that the import finished; after that, the source
        // must be gone from the deploy folder.
        assertTrue(await(archived(ConfigSystemUtils.IMPORT_ARCHIVE_DIR, "dep-drop.df")).exists());
        assertFalse(new File(deployFolder, "dep-drop.df").exists());
        assertTrue(manager.dataflowExists("dep-drop"));
        assertTrue(isExposed("dep-drop"));
    }

    @Test
    public void aFileWaitsUntilTheStagesItUsesAreRegistered() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("dep-wait");
        Dataflows.stage(dataflow, "dep-stage", "subflow");
        File file = write(folder, "dep-wait.df", dataflow, true);
        // The dataflow uses a stage that is not registered yet, so deploy returns without throwing
        // but imports nothing. It records the dependency and leaves the source file in place.
        deployer.deploy(new URL("file", "", file.getAbsolutePath()));
        assertFalse(manager.dataflowExists("dep-wait"));
        assertTrue(unsatisfiedDependencies().contains("dep-wait->dep-stage"));
        assertTrue(file.exists());

        // the runtime registers the stage; the controller hears of it on the event thread
        SecurityContextHolder.clearContext();
        // The stage is published with no authentication in the security context; the admin login
        // is restored before the manager is queried again.
        DataflowVersionDefinition subflow = new DataflowVersionDefinition();
        subflow.setName("dep-stage");
        subflow.setType(DataflowType.Subflow);
        bean("stageRuntime", InMemoryStageRuntime.class).dataflowPublished(subflow, false);

        loginAsAdmin();
        // The held file is imported once the stage is known, so the test waits for the archived
        // copy before checking that the dependency was cleared.
        assertTrue(await(archived(ConfigSystemUtils.IMPORT_ARCHIVE_DIR, "dep-wait.df")).exists());
        assertTrue(manager.dataflowExists("dep-wait"));
        assertTrue(isExposed("dep-wait"));
        assertFalse(unsatisfiedDependencies().contains("dep-wait->dep-stage"));
    }

    @Test
    public void failingFilesGoToTheErrorFolder() throws Exception {
        // a dataflow named as a stage cannot be imported
        File clash = write(folder, "dep-clash.df", Dataflows.job(InMemoryStageRuntime.READER), false);
        File malformed = new File(folder, "dep-malformed.df");
        // Unclosed XML, so parsing fails.
        Files.write(malformed.toPath(), "<dataflow name=\"dep-malformed\">".getBytes(StandardCharsets.UTF_8));

        // Each file must make deploy throw DeploymentException. fail raises an AssertionError,
        // which this catch does not swallow. On failure the source is moved into the error
        // directory with the ".1" suffix.
        for (File file : new File[] {clash, malformed}) {
            try {
                deployer.deploy(new URL("file", "", file.getAbsolutePath()));
                fail(file.getName());
            } catch (DeploymentException e) {
                assertFalse(file.exists());
                assertTrue(archived(ConfigSystemUtils.IMPORT_ERROR_DIR, file.getName()).exists());
            }
        }
        assertFalse(manager.dataflowExists("dep-malformed"));
    }
}
