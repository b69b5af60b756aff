/*
 * Holds one stage of a dataflow: ids and labels, its option values as a name-to-value map, and its
 * input and output ports. A stage that embeds another flow also holds that flow's version
 * definition. The map and the port lists start empty and have no setters, so they are filled
 * through the getters.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stage placed in a dataflow. Equality is identity: report inputs refer to the same instance.
 */
public class DataflowStageDefinition implements Serializable {
    private String id;
    private String stageName;
    private String label;
    private String serverId;
    private String dataflowLabel;
    private String tablespaceId;
    /**
     * HashMap keeps no order and holds one value per option name, so putting a name again replaces
     * its value.
     */
    private Map<String, String> options = new HashMap<>();
    private List<DataflowInputPortDefinition> inputPorts = new ArrayList<>();
    private List<DataflowOutputPortDefinition> outputPorts = new ArrayList<>();
    /**
     * Null unless set. The child is a full DataflowVersionDefinition with its own stages, so flows
     * can nest. Because the field is not transient, serializing this stage also serializes that
     * whole tree.
     */
    private DataflowVersionDefinition childDataflowVersionDefinition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getDataflowLabel() {
        return dataflowLabel;
    }

    public void setDataflowLabel(String dataflowLabel) {
        this.dataflowLabel = dataflowLabel;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public List<DataflowInputPortDefinition> getInputPorts() {
        return inputPorts;
    }

    public List<DataflowOutputPortDefinition> getOutputPorts() {
        return outputPorts;
    }

    public DataflowVersionDefinition getChildDataflowVersionDefinition() {
        return childDataflowVersionDefinition;
    }

    public void setChildDataflowVersionDefinition(DataflowVersionDefinition childDataflowVersionDefinition) {
        this.childDataflowVersionDefinition = childDataflowVersionDefinition;
    }
}
