package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ports and options of a stage.
 */
public class StageInterface implements Serializable {
    private String name;
    private List<Port> inputPorts = new ArrayList<>();
    private List<Port> outputPorts = new ArrayList<>();
    private List<Option> options = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Port> getInputPorts() {
        return inputPorts;
    }

    public void setInputPorts(List<Port> inputPorts) {
        this.inputPorts = inputPorts;
    }

    public List<Port> getOutputPorts() {
        return outputPorts;
    }

    public void setOutputPorts(List<Port> outputPorts) {
        this.outputPorts = outputPorts;
    }

    /**
     * @return the output port with that name, or null
     */
    public Port getOutputPort(String name) {
        for (Port port : outputPorts) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
