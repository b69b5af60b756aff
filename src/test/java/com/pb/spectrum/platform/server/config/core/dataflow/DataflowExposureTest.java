/*
 * Tests exposing committed dataflow versions and what follows from it. Each test adds a dataflow,
 * commits a version and exposes it, either through the dataflow manager or directly through the
 * exposure manager. An exposed job must be published to the stage runtime stub, granted a job ACL
 * entry and listed as an exposed job. Unexposing must undo the publication and drop the name from
 * the monitor include list. The other tests check that an invalid dataflow is not exposed, that a
 * service also becomes a stage, and that unpublishing by stage name unexposes the dataflows using
 * that stage.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.common.security.acl.memory.MemoryAclService;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;
import com.pb.spectrum.platform.server.config.core.monitors.impl.MonitorConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryStageRuntime;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class DataflowExposureTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private DataflowConfigurationManagerImpl manager;
    private DataflowPersistenceManager persistence;
    private ExposureConfigurationManager exposure;
    /**
     * Stub runtime that records which dataflows are currently published.
     */
    private InMemoryStageRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
        persistence = bean("dataflowPersistenceManager", DataflowPersistenceManager.class);
        exposure = bean("exposureConfigurationManager", ExposureConfigurationManager.class);
        runtime = bean("stageRuntime", InMemoryStageRuntime.class);
    }

    /** Stores the dataflow and commits a version of it; returns the version id. */
    private String commit(DataflowVersionDefinition dataflow) throws Exception {
        // The version is built from the stored copy, not the object passed in, so it carries what
        // the manager added on save.
        manager.addDataflow(dataflow);
        return persistence.addVersion(manager.getDataflow(dataflow.getName()));
    }

    @Test
    public void exposesAndUnexposesAJob() throws Exception {
        String versionId = commit(Dataflows.job("df-job"));
        // Exposure reports success through a result object rather than an exception.
        assertTrue(manager.expose(versionId).isSuccess());
        assertTrue(exposure.isEntityExposed("df-job", EntityType.Dataflow));
        // The exposed entity is the exact committed version.
        assertEquals(versionId, ((DataflowVersionDefinition) exposure.getExposedEntity("df-job", EntityType.Dataflow)).getId());
        assertTrue(exposure.listExposedEntityDescriptors(EntityType.Dataflow).stream()
                .anyMatch(d -> d.getEntityId().equals("df-job") && d.isExposed()));
        assertNotNull(runtime.getPublished("df-job"));
        // An exposed job gets an ACL entry under "Platform.Job", separate from the
        // "Platform.Dataflow" entry made at add time.
        assertTrue(bean("aclService", MemoryAclService.class).getEntities("Platform.Job").containsKey("df-job"));
        assertTrue(bean("jobConfigurationManager", JobConfigurationManager.class).listExposedJobs().contains("df-job"));
        assertTrue(manager.listDataflows().stream().anyMatch(d -> d.getName().equals("df-job") && d.isExposed()));

        MonitorConfigurationManagerImpl monitors = bean("monitorConfigurationManager", MonitorConfigurationManagerImpl.class);
        // Adds the job to the monitor include list so the test can see unexpose remove it;
        // "df-other" is not exposed.
        monitors.setIncludedFlowNames(new HashSet<>(Arrays.asList("df-job", "df-other")));
        manager.unexpose("df-job");
        assertFalse(exposure.isEntityExposed("df-job", EntityType.Dataflow));
        assertNull(runtime.getPublished("df-job"));
        assertFalse(monitors.getIncludedFlowNames().contains("df-job"));
        // Empties the shared include list so other tests start without these names.
        monitors.setIncludedFlowNames(new HashSet<String>());
    }

    @Test
    public void exposedJobsAreHiddenWithoutReadPermission() throws Exception {
        manager.expose(commit(Dataflows.job("df-hidden")));
        // Exposure happens as admin; the user without roles must not see the job in the listing.
        loginAsUserWithoutRoles("job-reader");
        assertFalse(bean("jobConfigurationManager", JobConfigurationManager.class).listExposedJobs().contains("df-hidden"));
    }

    @Test
    public void exposureManagerExposesAndUnexposesAVersion() throws Exception {
        String versionId = commit(Dataflows.job("df-version"));
        // Exposes through the exposure manager by name, type and version id, without the dataflow
        // manager.
        exposure.expose("df-version", EntityType.Dataflow, versionId);
        assertTrue(exposure.isEntityExposed("df-version", EntityType.Dataflow));
        assertTrue(exposure.listExposedEntities(EntityType.Dataflow).stream()
                .anyMatch(v -> v.getEntityId().equals("df-version")));
        exposure.unexpose("df-version", EntityType.Dataflow);
        assertNull(exposure.getExposedEntity("df-version", EntityType.Dataflow));
    }

    @Test
    public void invalidDataflowIsNotExposed() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-invalid");
        // Adds a stage of a type named "No such stage", which must make exposure fail and leave
        // nothing exposed or published.
        Dataflows.stage(dataflow, "No such stage", "ghost");
        assertFalse(manager.expose(commit(dataflow)).isSuccess());
        assertFalse(exposure.isEntityExposed("df-invalid", EntityType.Dataflow));
        assertNull(runtime.getPublished("df-invalid"));
    }

    @Test
    public void exposedServiceIsRegisteredAsStageAndService() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-service");
        // A Service-type dataflow must also be registered as a stage and as a service under its
        // own name.
        dataflow.setType(DataflowType.Service);
        manager.expose(commit(dataflow));
        assertNotNull(bean("stageConfigurationManager", StageConfigurationManager.class).getStage("df-service"));
        assertEquals("df-service", bean("serviceConfigurationManager", ServiceConfigurationManager.class)
                .getService("df-service").getName());

        manager.unexpose("df-service");
        // Unexposing must remove the stage registration again.
        assertNull(bean("stageConfigurationManager", StageConfigurationManager.class).getStage("df-service"));
    }

    @Test
    public void unpublishesTheDataflowsUsingAStage() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-transform");
        // Clears the stages and channels of the stock job so only the three-stage chain built
        // below remains.
        dataflow.getStages().clear();
        dataflow.getChannels().clear();
        Dataflows.connect(dataflow, Dataflows.stage(dataflow, "Read from File", "reader"),
                Dataflows.stage(dataflow, "Transformer", "transformer"));
        // Looks the transformer stage up by label so the second channel starts from the same stage
        // the first channel ends at.
        Dataflows.connect(dataflow, dataflow.getStages().stream().filter(s -> s.getLabel().equals("transformer"))
                .findFirst().get(), Dataflows.stage(dataflow, "Write to File", "writer"));
        assertTrue(manager.expose(commit(dataflow)).isSuccess());
        assertTrue(exposure.isEntityExposed("df-transform", EntityType.Dataflow));

        // Unpublishes every dataflow that uses a stage named "Transformer"; an empty list of
        // problems means each one was handled.
        List<?> problems = (List<?>) server.invoke(
                new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager"),
                "unpublishConnectedDataflows", new Object[] {"Transformer"}, new String[] {String.class.getName()});
        assertTrue(problems.isEmpty());
        assertFalse(exposure.isEntityExposed("df-transform", EntityType.Dataflow));
    }
}
