/*
 * Tests the process flow configuration manager against an in-memory process flow runtime: adding,
 * updating, deleting and checking flows in and out, exposing and unpublishing versions, exporting
 * and importing XML, building runtime options, following activity re-registration and recording
 * files read by job activities. Before each test an administrator logs in and the job activity
 * "pf-job" is registered. Flows are built with flow(), which gives one activity whose single
 * output refers to its single input. Calls go both to the bean and, by operation name and
 * signature strings, through the platform MBean, so both routes are exercised on the same stored
 * state. Each test uses its own flow names.
 */
package com.pb.spectrum.platform.server.config.core.processflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.persistence.EntityFields;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.activity.ActivityTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.Dataflows;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ProcessFlowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.processflow.persistence.ProcessFlowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.processflow.persistence.persister.model.ActivityFileItem;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.stubs.processflow.InMemoryProcessFlowRuntime;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class ProcessFlowConfigurationManagerTest extends ServerTestSupport {
    /**
     * Every activity here, both registered ones and those inside flows, carries this type, so
     * lookups by name and type match.
     */
    private static final String JOB_TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * A helper is used because a field initializer cannot throw the checked
     * MalformedObjectNameException that the ObjectName constructor declares.
     */
    private final ObjectName name = objectName();
    private ProcessFlowConfigurationManagerImpl manager;
    private ProcessFlowPersistenceManager persistence;
    private InMemoryProcessFlowRuntime runtime;

    private static ObjectName objectName() {
        try {
            return new ObjectName("com.pb.spectrum.platform.config:manager=ProcessFlowConfigurationManager");
        } catch (Exception e) {
            // The checked exception is wrapped so a bad name fails construction of the test
            // instance.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("processFlowConfigurationManager", ProcessFlowConfigurationManagerImpl.class);
        persistence = bean("processFlowPersistenceManager", ProcessFlowPersistenceManager.class);
        runtime = bean("processFlowRuntime", InMemoryProcessFlowRuntime.class);
        // Flows that refer to "pf-job" rely on this registration; it has no job version and no
        // inputs.
        runtime.registerActivity(activity("pf-job", null));
    }

    /**
     * Builds activity metadata of the job type; each input name becomes one input location of its
     * interface, in the order given.
     */
    private static ActivityMetadata activity(String name, String jobVersionId, String... inputs) {
        ActivityMetadata metadata = new ActivityMetadata();
        metadata.setName(name);
        metadata.setType(JOB_TYPE);
        metadata.setJobVersionId(jobVersionId);
        for (String input : inputs) {
            metadata.getActivityInterface().getInputs().add(new ActivityLocationMetadata(input));
        }
        return metadata;
    }

    /** A flow of one job activity whose input reads the given URL (none when null). */
    private static ProcessFlowVersionDefinition flow(String name, String activityName, String url) {
        ConcreteActivityLocation input = new ConcreteActivityLocation();
        input.setId(name + "-in");
        input.setName("Read");
        if (url != null) {
            StreamDataSourceLocation location = new StreamDataSourceLocation();
            location.setId("s1");
            location.setUrl(url);
            input.setLocation(location);
        }
        RefActivityLocation output = new RefActivityLocation();
        output.setId(name + "-out");
        output.setName("Write");
        // The output holds a reference to the input object itself rather than a location of its
        // own.
        output.setRef(input);
        ProcessFlowActivityDefinition activity = new ProcessFlowActivityDefinition();
        activity.setActivityId("a1");
        activity.setActivityName(activityName);
        activity.setType(JOB_TYPE);
        // The label has angle brackets and the settings hold quoted XML, so export must escape
        // them; runtimeOptionsTakeTheJobStreams checks the escaped form "job &lt;1&gt;".
        activity.setLabel("job <1>");
        activity.setSettings("<settings retries=\"2\"/>");
        activity.setInputs(new ActivityInterfaceLocation[]{input});
        activity.setOutputs(new ActivityInterfaceLocation[]{output});
        ProcessFlowVersionDefinition flow = new ProcessFlowVersionDefinition();
        flow.setName(name);
        flow.getActivities().add(activity);
        return flow;
    }

    /**
     * Drops everything up to and including the first "-->", the export's header comment, so two
     * exports can be compared without it; for "<!--Exported x--><p/>" it returns "<p/>". With no
     * "-->" indexOf gives -1, so only the first two characters are dropped.
     */
    private static String body(String export) {
        return export.substring(export.indexOf("-->") + 3);
    }

    @Test
    public void managesDefinitions() throws Exception {
        // Adding a flow checks it out to the adding user, here admin.
        manager.addDefinition(flow("pf-a", "pf-job", null));
        assertEquals("admin", persistence.getCheckedOutUser("pf-a"));
        // JMX returns boxed results, so the existence check is compared with Boolean.TRUE.
        assertEquals(Boolean.TRUE, server.invoke(name, "processFlowExists", new Object[]{"pf-a"}, new String[]{"java.lang.String"}));
        assertTrue(manager.listAllDescriptors().stream().anyMatch(d -> d.getName().equals("pf-a")));
        ProcessFlowVersionDefinition stored = (ProcessFlowVersionDefinition) server.invoke(name, "getDefinition",
                new Object[]{"pf-a"}, new String[]{"java.lang.String"});
        assertEquals("admin", stored.getCreatedBy());
        assertTrue(((ValidationResults) server.invoke(name, "validateDefinition", new Object[]{"pf-a"},
                new String[]{"java.lang.String"})).isSuccess());

        // Editing the returned definition and passing it to updateDefinition must store the new
        // label.
        stored.getActivities().get(0).setLabel("renamed");
        manager.updateDefinition(stored);
        assertEquals("renamed", manager.getDefinition("pf-a").getActivities().get(0).getLabel());

        // Deleting through JMX must remove the flow entirely, so processFlowExists then returns
        // false.
        server.invoke(name, "deleteDefinition", new Object[]{"pf-a"}, new String[]{"java.lang.String"});
        assertFalse(manager.processFlowExists("pf-a"));
    }

    @Test
    public void updateNeedsTheCheckOut() throws Exception {
        manager.addDefinition(flow("pf-b", "pf-job", null));
        // Checking in clears the checked-out user; an update is then refused with this exact
        // message until checkOut is called again.
        server.invoke(name, "checkIn", new Object[]{"pf-b"}, new String[]{"java.lang.String"});
        assertNull(persistence.getCheckedOutUser("pf-b"));
        try {
            manager.updateDefinition(flow("pf-b", "pf-job", null));
            fail();
        } catch (ProcessFlowConfigurationException e) {
            assertEquals("Process flow is not checked out. Check-in failed.", e.getMessage());
        }
        // checkOut returns the definition and checks it out to admin again, so the same update now
        // succeeds.
        assertEquals("pf-b", manager.checkOut("pf-b").getName());
        manager.updateDefinition(flow("pf-b", "pf-job", null));
        assertEquals("admin", persistence.getCheckedOutUser("pf-b"));
    }

    @Test
    public void versionsStayWithTheirFlow() throws Exception {
        manager.addDefinition(flow("pf-v", "pf-job", null));
        // The copy carries the original's content under a new name; adding and then deleting it
        // must leave pf-v untouched.
        ProcessFlowVersionDefinition copy = manager.getDefinition("pf-v");
        copy.setName("pf-v-copy");
        manager.addDefinition(copy);
        manager.deleteDefinition("pf-v-copy");
        assertEquals("pf-v", manager.getDefinition("pf-v").getName());

        // Once the current version is exposed, later edits to the working definition must leave
        // the exposed version, which keeps the label "job <1>".
        manager.expose(persistence.loadCurrentDescriptor("pf-v").getId());
        ProcessFlowVersionDefinition edited = manager.getDefinition("pf-v");
        edited.getActivities().get(0).setLabel("edited");
        manager.updateDefinition(edited);
        assertEquals("job <1>", persistence.loadExposed("pf-v").getActivities().get(0).getLabel());
    }

    /**
     * Adding a second flow with a name already stored must throw ProcessFlowExistsException.
     */
    @Test(expected = ProcessFlowExistsException.class)
    public void duplicateNameIsRefused() throws Exception {
        manager.addDefinition(flow("pf-dup", "pf-job", null));
        manager.addDefinition(flow("pf-dup", "pf-job", null));
    }

    @Test(expected = AccessDeniedException.class)
    public void addingNeedsPermission() throws Exception {
        // A user with no roles gets Spring Security's AccessDeniedException from addDefinition.
        loginAsUserWithoutRoles("pf-user");
        manager.addDefinition(flow("pf-denied", "pf-job", null));
    }

    @Test
    public void exposesAndUnpublishes() throws Exception {
        manager.addDefinition(flow("pf-c", "pf-job", null));
        // addVersion stores a version of the current definition and returns its id, which expose
        // takes.
        String versionId = persistence.addVersion(manager.getDefinition("pf-c"));
        assertTrue(manager.expose(versionId).isSuccess());
        assertTrue(manager.isProcessFlowExposed("pf-c"));
        assertTrue(manager.listExposedProcessFlows().contains("pf-c"));

        // Unpublishing by activity name returns the flows it failed to unpublish; an empty list
        // means pf-c, which uses pf-job, was unexposed.
        Object failed = server.invoke(name, "unpublishConnectedProcessFlows", new Object[]{"pf-job"},
                new String[]{"java.lang.String"});
        assertEquals(Collections.emptyList(), failed);
        assertFalse(manager.isProcessFlowExposed("pf-c"));
    }

    @Test
    public void unknownActivityFailsValidationAndIsNotExposed() throws Exception {
        // "no-such-activity" is never registered, so validation fails and expose reports failure
        // in its result instead of throwing.
        manager.addDefinition(flow("pf-unknown", "no-such-activity", null));
        assertFalse(manager.validateDefinition(manager.getDefinition("pf-unknown")).isSuccess());
        assertFalse(manager.expose(persistence.addVersion(manager.getDefinition("pf-unknown"))).isSuccess());
        assertFalse(manager.isProcessFlowExposed("pf-unknown"));
    }

    @Test
    public void exportImportsAgainUnchanged() throws Exception {
        manager.addDefinition(flow("pf-d", "pf-job", "file:/data/in.csv"));
        // The exported text starts with a header comment "<!--Exported ", which body() strips
        // before any comparison.
        manager.expose(persistence.addVersion(manager.getDefinition("pf-d")));
        String export = (String) server.invoke(name, "exportProcessFlowByVersionId",
                new Object[]{persistence.loadCurrentDescriptor("pf-d").getId()}, new String[]{"java.lang.String"});
        assertTrue(export.startsWith("<!--Exported "));
        manager.deleteDefinition("pf-d");

        // Importing with false is expected to leave the flow not checked out; re-exporting it must
        // give the same body, and parseDataflowXML must read that body back to the same name.
        server.invoke(name, "importProcessFlow", new Object[]{export, false},
                new String[]{"java.lang.String", "boolean"});
        assertNull(persistence.getCheckedOutUser("pf-d"));
        assertEquals(body(export), body(manager.exportProcessFlow(manager.getDefinition("pf-d"))));
        assertEquals("pf-d", manager.parseDataflowXML(body(export).getBytes("UTF-8")).getName());

        // A second import with false must refuse the existing flow, while the one-argument import
        // through JMX below is accepted and still round-trips to the same body.
        try {
            manager.importProcessFlow(export, false);
            fail();
        } catch (ProcessFlowConfigurationException e) {
            assertEquals("Process flow already exists.", e.getMessage());
        }
        server.invoke(name, "importProcessFlow", new Object[]{export}, new String[]{"java.lang.String"});
        assertEquals(body(export), body(manager.exportProcessFlow(manager.getDefinition("pf-d"))));
    }

    @Test
    public void locationsWithoutIdOrTargetReadBack() throws Exception {
        ProcessFlowVersionDefinition flow = flow("pf-i", "pf-job", null);
        ProcessFlowActivityDefinition activity = flow.getActivities().get(0);
        // Input locations with no id and no location, plus an output whose ref is cleared, must
        // survive export and parse with their order and the null ref kept.
        ConcreteActivityLocation[] inputs = {new ConcreteActivityLocation(), new ConcreteActivityLocation()};
        inputs[0].setName("Read");
        inputs[1].setName("Other");
        activity.setInputs(inputs);
        ((RefActivityLocation) activity.getOutputs()[0]).setRef(null);
        activity = manager.parseDataflowXML(body(manager.exportProcessFlow(flow)).getBytes("UTF-8")).getActivities().get(0);
        assertEquals("Other", activity.getInputs()[1].getName());
        assertNull(((RefActivityLocation) activity.getOutputs()[0]).getRef());
    }

    @Test(expected = ProcessFlowConfigurationException.class)
    public void malformedImportIsRefused() throws Exception {
        // Unclosed XML must fail as ProcessFlowConfigurationException.
        manager.importProcessFlow("<process_flow><name>pf-bad</name>");
    }

    @Test
    public void runtimeOptionsTakeTheJobStreams() throws Exception {
        manager.addDefinition(flow("pf-e", "pf-job", null));
        // The runtime reports a stream for the job's "Read" location; the options must carry its
        // URL under the escaped activity label.
        runtime.setJobStreams("pf-job", Arrays.asList(new StageStreamLocation("Read", "file:/streams/read.csv")));
        String options = manager.getProcessFlowOptions("pf-e");
        assertTrue(options, options.contains("<activity label=\"job &lt;1&gt;\">"));
        assertTrue(options, options.contains("<stream_location id=\"Read\"><url>file:/streams/read.csv</url>"));
        // A flow that does not exist gives an empty options string, not an exception.
        assertEquals("", manager.getProcessFlowOptions("pf-none"));
    }

    @Test
    public void registeringAnActivityAgainUpdatesFlowsAndLinks() throws Exception {
        // A dataflow version is stored first so the activity can be re-registered pointing at its
        // id.
        String dataflowVersionId = bean("dataflowPersistenceManager", DataflowPersistenceManager.class)
                .addVersion(Dataflows.job("pf-dataflow"));
        // The first registration has a single input, Read, and no job version.
        runtime.registerActivity(activity("pf-job2", null, "Read"));
        manager.addDefinition(flow("pf-f", "pf-job2", null));

        // Registering the same name again with a job version and an added input must update the
        // activity and rewrite pf-f: its first input keeps id pf-f-in, a second input named Extra
        // appears, and the flow stays checked out to admin. It must also store an
        // ActivityTypeDefinition and link the activity to the dataflow version in the graph.
        runtime.registerActivity(activity("pf-job2", dataflowVersionId, "Read", "Extra"));
        assertEquals(dataflowVersionId, ((ActivityMetadata) server.invoke(name, "getActivity",
                new Object[]{"pf-job2", JOB_TYPE}, new String[]{"java.lang.String", "java.lang.String"})).getJobVersionId());
        ActivityInterfaceLocation[] inputs = manager.getDefinition("pf-f").getActivities().get(0).getInputs();
        assertEquals("pf-f-in", inputs[0].getId());
        assertEquals("Extra", inputs[1].getName());
        assertEquals("admin", persistence.getCheckedOutUser("pf-f"));
        assertNotNull(bean("entityManager", EntityManager.class).find(ActivityTypeDefinition.class, "pf-job2"));
        assertTrue(hasEdge(Criteria.match("a", "platform_Activity").vertexProperties(Property.eq("name", "pf-job2"))
                .relatesTo(Direction.OUTGOING, "e", "activityDataflow")
                .vertex("d", "platform_DataflowVersion").vertexProperties(Property.eq("id", dataflowVersionId))));

        // Unregistering the activity must remove its stored ActivityTypeDefinition.
        runtime.unregisterActivity("pf-job2", true);
        assertNull(bean("entityManager", EntityManager.class).find(ActivityTypeDefinition.class, "pf-job2"));
    }

    @Test
    public void activityWithoutOutputsIsKept() throws Exception {
        runtime.registerActivity(activity("pf-job3", null, "Read"));
        ProcessFlowVersionDefinition flow = flow("pf-g", "pf-job3", null);
        // An activity with null outputs must be accepted; after its activity is registered again
        // the outputs read back as an empty array, not null.
        flow.getActivities().get(0).setOutputs(null);
        manager.addDefinition(flow);
        // The options must list the activity's input by its name, Read.
        assertTrue(manager.getProcessFlowOptions("pf-g").contains("name=\"Read\""));
        runtime.registerActivity(activity("pf-job3", null, "Read"));
        assertEquals(0, manager.getDefinition("pf-g").getActivities().get(0).getOutputs().length);
    }

    @Test
    public void previewsANotification() throws Exception {
        NotificationDefinition definition = new NotificationDefinition();
        definition.setSubjectTemplate("${processFlowName} is ${status}");
        definition.setMessageTemplate("Run by ${username}");
        definition.setDestinations(Collections.singletonList("ops@example.com"));
        // Each placeholder is expected to be filled with its own name in upper snake case, so
        // ${processFlowName} becomes PROCESS_FLOW_NAME.
        Notification notification = manager.previewNotification(definition);
        assertEquals("PROCESS_FLOW_NAME is STATUS", notification.getSubject());
        assertEquals("Run by USERNAME", notification.getMessage());
    }

    @Test
    public void recordsTheDataFilesOfJobActivities() throws Exception {
        // The URL is percent-encoded; the stored item is keyed by the decoded path "/data/pf
        // h.csv" made absolute on this platform, and holds the file name and the input location's
        // name.
        manager.addDefinition(flow("pf-h", "pf-job", "file:/data/pf%20h.csv"));
        String path = new File("/data/pf h.csv").getAbsolutePath();
        EntityManager store = bean("entityManager", EntityManager.class);
        ActivityFileItem item = store.find(ActivityFileItem.class, path);
        assertEquals("pf h.csv", EntityFields.value(item, "fileName"));
        assertEquals("Read", EntityFields.value(item, "locationName"));

        // Deleting the flow must also delete its file record.
        manager.deleteDefinition("pf-h");
        assertNull(store.find(ActivityFileItem.class, path));
    }
}
