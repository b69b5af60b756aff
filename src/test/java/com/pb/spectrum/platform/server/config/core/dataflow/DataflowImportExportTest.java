/*
 * Tests exporting dataflows to XML and importing them back through the dataflow manager and its
 * MBean. Exports are taken by dataflow name, by exposed version, by version id and from an unsaved
 * definition. A round trip through delete and import must give back the same design once the
 * header and author and date attributes are stripped. An update import replaces an existing
 * dataflow, keeps one backup version and exposes the result when the XML says so. An import that
 * is not an update is refused over an existing name, and malformed XML or a wrong root element
 * stores nothing.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl.PersistentDataflowVersion;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class DataflowImportExportTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;
    private DataflowConfigurationManagerImpl manager;
    private DataflowPersistenceManager persistence;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager");
        manager = bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
        persistence = bean("dataflowPersistenceManager", DataflowPersistenceManager.class);
    }

    private String exportByName(String name) throws Exception {
        // The operation named by ID is given the dataflow name here.
        return (String) server.invoke(mbean, "exportDataflowByID", new Object[] {name}, new String[] {String.class.getName()});
    }

    /**
     * The update flag is a primitive boolean, so the signature names boolean.class rather than
     * Boolean.
     */
    private DataflowVersionDefinition importXml(String xml, boolean update) throws Exception {
        return (DataflowVersionDefinition) server.invoke(mbean, "importDataflow", new Object[] {xml, update},
                new String[] {String.class.getName(), boolean.class.getName()});
    }

    /** The design: the export without its header, authors and dates. */
    private static String design(String export) {
        // Removes one leading comment and every createdBy, createdDate, lastModifiedBy and
        // lastModifiedDate attribute with its leading space; since "." does not match line breaks,
        // the header comment must fit on one line to be removed.
        return export.replaceFirst("^<!--.*?-->", "").replaceAll(" (created|lastModified)(By|Date)=\"[^\"]*\"", "");
    }

    /**
     * Counts the persisted versions of this dataflow whose version name starts with "Backed up";
     * String.valueOf turns a missing name into "null", which never matches.
     */
    private long backups(String name) {
        EntityManager store = bean("entityManager", EntityManager.class);
        return store.<PersistentDataflowVersion>createQuery(store.createStatementBuilder()
                .select(PersistentDataflowVersion.class).where(StatementBuilder.eq("name", name))).execute().asList()
                .stream().filter(v -> String.valueOf(v.getDefinition().getVersionName()).startsWith("Backed up")).count();
    }

    @Test
    public void exportsByNameByExposedVersionAndByVersionId() throws Exception {
        manager.addDataflow(Dataflows.job("ie-export"));
        String versionId = persistence.addVersion(manager.getDataflow("ie-export"));
        // Exposure happens before export, so the exposed flag in each export can be checked.
        assertTrue(manager.expose(versionId).isSuccess());

        String byName = exportByName("ie-export");
        // The export opens with a header comment naming the user and has no XML declaration.
        assertTrue(byName, byName.startsWith("<!--Exported ") && byName.contains(" by admin from "));
        assertFalse(byName.contains("<?xml"));
        // Exporting by name alone gives exposed="false" even though a version is exposed.
        assertTrue(byName.contains("exposed=\"false\"") && byName.contains("stageName=\"Read from File\""));
        // The two-argument form with true exports the exposed version, marked exposed="true", and
        // so does export by version id.
        String exposed = (String) server.invoke(mbean, "exportDataflowByID", new Object[] {"ie-export", true},
                new String[] {String.class.getName(), boolean.class.getName()});
        assertTrue(exposed.contains("exposed=\"true\""));
        assertTrue(manager.exportDataflowByVersionId(versionId).contains("exposed=\"true\""));
        // A definition that was never saved can be exported by passing the object itself.
        String unsaved = (String) server.invoke(mbean, "exportDataflow", new Object[] {Dataflows.job("ie-unsaved")},
                new String[] {DataflowVersionDefinition.class.getName()});
        assertTrue(unsaved.contains("name=\"ie-unsaved\""));
    }

    @Test
    public void roundTripGivesBackTheSameDataflow() throws Exception {
        manager.addDataflow(Dataflows.job("ie-round"));
        // The export is taken from a checked-in dataflow, and the import must also leave it
        // checked in.
        manager.checkIn("ie-round");
        String export = exportByName("ie-round");
        manager.deleteDataflow("ie-round");
        assertFalse(manager.dataflowExists("ie-round"));

        assertEquals("ie-round", importXml(export, false).getName());
        // Compares designs only, since the header and the author and date attributes differ
        // between the two exports.
        assertEquals(design(export), design(exportByName("ie-round")));
        assertEquals(null, persistence.getCheckedOutUser("ie-round"));
    }

    @Test
    public void importsOverAnExistingDataflowWithABackupAndExposes() throws Exception {
        manager.addDataflow(Dataflows.job("ie-update"));
        // an update import replaces the dataflow whoever holds it (DataflowConfigurationManagerImpl:317)
        persistence.checkOut("ie-update", "someone");
        // A second copy under the same name with its first stage relabelled is the new content;
        // flipping exposed to true asks the import to expose it.
        DataflowVersionDefinition changed = Dataflows.job("ie-update");
        changed.getStages().iterator().next().setLabel("changed reader");
        String xml = manager.exportDataflow(changed).replace("exposed=\"false\"", "exposed=\"true\"");

        importXml(xml, true);
        assertEquals("changed reader", manager.getDataflow("ie-update").getStages().iterator().next().getLabel());
        // The replaced dataflow is kept as exactly one backup version.
        assertEquals(1, backups("ie-update"));
        assertTrue(bean("exposureConfigurationManager", ExposureConfigurationManager.class)
                .isEntityExposed("ie-update", EntityType.Dataflow));
    }

    @Test
    public void importOfAnExistingDataflowWithoutUpdateIsRefused() throws Exception {
        manager.addDataflow(Dataflows.job("ie-exists"));
        try {
            // An export of the existing dataflow, imported without the update flag, must be
            // refused with this message.
            manager.importDataflow(manager.exportDataflowByID("ie-exists"), false);
            fail();
        } catch (DataflowConfigurationException e) {
            assertTrue(e.getMessage().contains("Dataflow already exists."));
        }
    }

    @Test
    public void malformedXmlIsRefused() throws Exception {
        // One document is cut off mid-element and the other has a different root element; both
        // must fail and leave no "ie-bad" behind.
        for (String xml : new String[] {"<dataflow name=\"ie-bad\"><stages>", "<processflow name=\"ie-bad\"/>"}) {
            try {
                manager.importDataflow(xml, true);
                fail(xml);
            } catch (DataflowConfigurationException e) {
                assertFalse(manager.dataflowExists("ie-bad"));
            }
        }
    }
}
