/*
 * Exercises "where used" lookups on the dataflow manager. They find which dataflows use a stage, a
 * report template or a remote server, and which stages are sources and sinks. Dataflows are stored
 * with addDataflow on the bean and then queried partly over JMX and partly on the bean, so both
 * paths share one store. The report test persists a report template through the EntityManager
 * before storing the dataflow. It then checks that the graph edge linking the template to the
 * dataflow report exists.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class DataflowWhereUsedTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;
    private DataflowConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager");
        manager = bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
    }

    @Test
    public void findsDataflowsByStageIncludingSubflows() throws Exception {
        DataflowVersionDefinition subflow = Dataflows.job("wu-sub");
        subflow.setType(DataflowType.Subflow);
        Dataflows.stage(subflow, "Report Writer", "inner");
        manager.addDataflow(subflow);
        DataflowVersionDefinition outer = Dataflows.job("wu-outer");
        // Using the subflow's name as a stage name embeds "wu-sub" in the outer job, so the outer
        // job reaches the Report Writer only through the subflow.
        Dataflows.stage(outer, "wu-sub", "sub");
        manager.addDataflow(outer);

        // The operation takes the stage name and a boolean that decides whether dataflows using
        // the stage through a subflow also count.
        String[] signature = {String.class.getName(), boolean.class.getName()};
        // With the flag true, "wu-outer" is found through its "wu-sub" stage. With false, only
        // "wu-sub", which holds the Report Writer itself, is returned.
        assertEquals(new HashSet<>(Arrays.asList("wu-sub", "wu-outer")),
                server.invoke(mbean, "getConnectedDataflowsByStage", new Object[] {"Report Writer", true}, signature));
        assertEquals(new HashSet<>(Arrays.asList("wu-sub")),
                server.invoke(mbean, "getConnectedDataflowsByStage", new Object[] {"Report Writer", false}, signature));
        // "wu-sub" appears as a stage of "wu-outer", so it reports as connected to a dataflow.
        assertEquals(true, server.invoke(mbean, "isConnectedToDataflow", new Object[] {"wu-sub"},
                new String[] {String.class.getName()}));
    }

    @Test
    public void findsDataflowsByReportTemplateAndServerAndLinksTheReport() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("wu-report");
        DataflowReportDefinition report = new DataflowReportDefinition();
        report.setLabel("summary");
        report.setReportTemplateName("wu-template");
        dataflow.getReports().add(report);
        dataflow.getStages().iterator().next().setServerId("wu-server");
        // The template is persisted before addDataflow so that a template vertex with id
        // "wu-template" exists for the report to be linked to.
        bean("entityManager", EntityManager.class)
                .persist(new ReportTemplateDefinition("wu-template", new byte[0], ReportType.Imported));
        manager.addDataflow(dataflow);
        // Looks for an outgoing "reportType" edge from the platform_ReportTemplate vertex with id
        // "wu-template" to a platform_DataflowReport vertex.
        assertTrue(hasEdge(Criteria.match("t", "platform_ReportTemplate").vertexProperties(eq("id", "wu-template"))
                .relatesTo(Direction.OUTGOING, "e", "reportType").vertex("r", "platform_DataflowReport")));

        assertEquals(new HashSet<>(Arrays.asList("wu-report")), manager.getConnectedDataflowsByReportTemplate("wu-template"));
        // Only the reader was given the server id, so the remote-server lookups find one stage,
        // grouped under "wu-report".
        assertEquals("wu-report", manager.getDataflowStages("wu-server").get(0).getDataflowName());
        assertEquals(1, manager.getRemoteServerStages("wu-server").get("wu-report").size());
    }

    @Test
    public void listsSourceAndSinkStages() throws Exception {
        manager.addDataflow(Dataflows.job("wu-ends"));
        // Reader has no input and writer no output, so they are the two end stages. They are
        // compared as sets because order is not part of the check.
        List<String> names = manager.getSourceSinkStageNames("wu-ends", false, false);
        assertEquals(new HashSet<>(Arrays.asList("reader", "writer")), new HashSet<>(names));
    }
}
