/*
 * Checks the dataflow validator reached through the "validateDataflow" JMX operation. Most tests
 * start from the valid reader-to-writer job built by Dataflows and break one rule: an undeployed
 * stage, an unconnected or misnamed port, an extra port, an unconnected report stage, a duplicate
 * column mapping, an unknown field type, or a tablespace with no report. Each then asserts that
 * validation fails and that some error message contains the expected text. Admin login happens
 * before every test.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class DataflowValidationTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager");
    }

    /**
     * Invokes the operation by name with its one-argument signature, and casts the result because
     * invoke returns Object.
     */
    private ValidationResults validate(DataflowVersionDefinition dataflow) throws Exception {
        return (ValidationResults) server.invoke(mbean, "validateDataflow", new Object[] {dataflow},
                new String[] {DataflowVersionDefinition.class.getName()});
    }

    /**
     * Passes only when validation fails and at least one error message contains the fragment. The
     * fragment is a substring, so messages may carry extra text around it. The whole results
     * object is the failure text, so a mismatch shows every error reported.
     */
    private void assertError(DataflowVersionDefinition dataflow, String message) throws Exception {
        ValidationResults results = validate(dataflow);
        assertFalse(results.isSuccess());
        assertTrue(results.toString(), results.getErrors().stream().anyMatch(e -> e.getMessage().contains(message)));
    }

    @Test
    public void validDataflowPasses() throws Exception {
        ValidationResults results = validate(Dataflows.job("df-valid"));
        assertTrue(results.toString(), results.isSuccess());
    }

    @Test
    public void undeployedStageIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-unknown");
        // The stage name is the missing part, and the expected message quotes that name rather
        // than the label "ghost".
        Dataflows.stage(dataflow, "No such stage", "ghost");
        assertError(dataflow, "Stage No such stage is not deployed locally or on any remote server");
    }

    @Test
    public void unconnectedPortIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-unconnected");
        DataflowStageDefinition writer = Dataflows.stage(dataflow, "Write to File", "lonely");
        // The new input port never gets a channel, so nothing feeds it, and the message cites both
        // the port name and the stage label.
        writer.getInputPorts().add(new DataflowInputPortDefinition());
        writer.getInputPorts().get(0).setPortName("port");
        assertError(dataflow, "Input Port (port) on stage (lonely) is unconnected");
    }

    @Test
    public void portNotOfTheStageIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-ports");
        // The reader is added first by job() and is expected first from the iterator. Renaming its
        // only output port to "out" leaves the required "port" undefined.
        dataflow.getStages().iterator().next().getOutputPorts().get(0).setPortName("out");
        assertError(dataflow, "Required output port [port] is not defined.");
    }

    @Test
    public void extraOutputPortIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-extra");
        Iterator<DataflowStageDefinition> stages = dataflow.getStages().iterator();
        // A second reader-to-writer connection gives the reader two output ports, both named
        // "port", so the reader's port count is wrong.
        Dataflows.connect(dataflow, stages.next(), stages.next());
        assertError(dataflow, "[reader] Number of output ports not correct.");
    }

    @Test
    public void reportableStageWithoutConnectionIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-report");
        DataflowStageDefinition reader = Dataflows.stage(dataflow, "Read from File", "reader2");
        DataflowStageDefinition reporter = Dataflows.stage(dataflow, "Report Writer", "reporter");
        // The extra reader feeds the report writer, so its input side is connected and only the
        // output port added below lacks a channel.
        Dataflows.connect(dataflow, reader, reporter);
        DataflowOutputPortDefinition out = new DataflowOutputPortDefinition();
        out.setPortName("port");
        // This output port has no channel set, which is what the "should have a connection" rule
        // catches.
        reporter.getOutputPorts().add(out);
        assertError(dataflow, "Reportable stage [reporter] should have a connection");
    }

    @Test
    public void duplicateColumnMappingIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-columns");
        // The job built by Dataflows holds exactly one channel, the reader-to-writer link.
        DataflowChannelDefinition channel = dataflow.getChannels().iterator().next();
        ColumnMappingFieldTransformerDefinition mapping = new ColumnMappingFieldTransformerDefinition();
        // Two mappings share the original name "a" (a to b, a to c), and that repeated original
        // name is what is reported.
        for (String newName : new String[] {"b", "c"}) {
            ColumnMappingDefinition column = new ColumnMappingDefinition();
            column.setOriginalName("a");
            column.setNewName(newName);
            mapping.getColumnMappingDefinitions().add(column);
        }
        channel.getFieldTransformers().add(mapping);
        assertError(dataflow, "Duplicate original name in column mapping: a");
    }

    @Test
    public void unknownFieldTypeIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-fields");
        ConcreteFieldTypeDefinition type = new ConcreteFieldTypeDefinition();
        type.setName("blob");
        FieldDefinition field = new FieldDefinition();
        field.setName("photo");
        field.setType(type);
        DataflowInputDefinition input = new DataflowInputDefinition();
        input.setLabel("in");
        // The input schema starts empty and gets one field whose type name "blob" is not a
        // recognised type.
        input.setSchema(new SchemaDefinition());
        input.getSchema().getFields().add(field);
        dataflow.getInputs().add(input);
        assertError(dataflow, "Field photo declared in input has an unknown type: blob");
    }

    @Test
    public void tablespaceWithoutReportIsReported() throws Exception {
        DataflowVersionDefinition dataflow = Dataflows.job("df-tablespace");
        // The job has no reports, so a stage writing to a tablespace has no report to feed. Only
        // the tail of the message is matched.
        dataflow.getStages().iterator().next().setTablespaceId("ts");
        assertError(dataflow, "is writing to tablespace connected to no reports");
    }
}
