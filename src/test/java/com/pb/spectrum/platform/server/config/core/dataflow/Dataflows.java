/*
 * Assembles dataflow definitions in memory for the tests, and nothing here persists them. job()
 * creates a named Job and uses stage() to add a reader and a writer, then connect() to join them.
 * Callers then pass the result to the manager or the validator, or change it first to break a
 * rule. stage() and connect() can also be called directly to grow or rewire a job.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Builds small dataflows over the stand-in runtime's built-in stages.
 */
public final class Dataflows {
    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private Dataflows() {
    }

    /** A valid job: reader -> writer. */
    public static DataflowVersionDefinition job(String name) {
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
        dataflow.setName(name);
        dataflow.setType(DataflowType.Job);
        DataflowStageDefinition reader = stage(dataflow, "Read from File", "reader");
        DataflowStageDefinition writer = stage(dataflow, "Write to File", "writer");
        connect(dataflow, reader, writer);
        return dataflow;
    }

    /**
     * The stage name selects which stage is used, and the label names this instance, as seen in
     * validation messages such as "[reader]". Labels are appended without any duplicate check.
     */
    public static DataflowStageDefinition stage(DataflowVersionDefinition dataflow, String stageName, String label) {
        DataflowStageDefinition stage = new DataflowStageDefinition();
        stage.setStageName(stageName);
        stage.setLabel(label);
        dataflow.getStages().add(stage);
        return stage;
    }

    /**
     * Each call adds a new output port on from and a new input port on to, both named "port",
     * sharing one new channel. Two calls between the same stages therefore leave two ports on each
     * side.
     */
    public static DataflowChannelDefinition connect(DataflowVersionDefinition dataflow, DataflowStageDefinition from,
            DataflowStageDefinition to) {
        DataflowChannelDefinition channel = new DataflowChannelDefinition();
        DataflowOutputPortDefinition out = new DataflowOutputPortDefinition();
        out.setPortName("port");
        out.setChannel(channel);
        from.getOutputPorts().add(out);
        DataflowInputPortDefinition in = new DataflowInputPortDefinition();
        in.setPortName("port");
        in.setChannel(channel);
        to.getInputPorts().add(in);
        dataflow.getChannels().add(channel);
        return channel;
    }
}
