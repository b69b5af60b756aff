package com.pb.spectrum.api.metadata.stage;

import java.util.Map;

/**
 * A stage of a stored dataflow, as handed to the metadata persisters: the id of its
 * platform_DataflowStage vertex, the stage name, the option values set on it and the id of the
 * server it runs on (null: this server).
 */
public class DataflowStageInfo {
    private final String id;
    private final String name;
    private final Map<String, String> options;
    private final String serverId;

    public DataflowStageInfo(String id, String name, Map<String, String> options) {
        this(id, name, options, null);
    }

    public DataflowStageInfo(String id, String name, Map<String, String> options, String serverId) {
        this.id = id;
        this.name = name;
        this.options = options;
        this.serverId = serverId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getServerId() {
        return serverId;
    }
}
