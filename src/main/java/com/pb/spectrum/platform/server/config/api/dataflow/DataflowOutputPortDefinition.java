package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * An output port of a dataflow stage; a null channel means unconnected.
 */
public class DataflowOutputPortDefinition implements Serializable {
    private String portName;
    private DataflowChannelDefinition channel;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public DataflowChannelDefinition getChannel() {
        return channel;
    }

    public void setChannel(DataflowChannelDefinition channel) {
        this.channel = channel;
    }
}
