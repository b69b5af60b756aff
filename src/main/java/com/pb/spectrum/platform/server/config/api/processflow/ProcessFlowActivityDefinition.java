/*
 * Holds one activity of a process flow as a persisted node: a store key, the activity's id and
 * name within its flow, its type, label, a settings string, split and join objects, and arrays of
 * input and output locations. All state goes through plain getters and setters. Split and join
 * have no setters, so callers change them through the objects the getters return.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * One activity of a process flow. The stored activities of each stored flow version are also
 * vertices of their own, keyed by id; activityId is the activity's id within its flow.
 */
@NodeEntity(name = "platform_ProcessFlowActivity")
public class ProcessFlowActivityDefinition implements Serializable {
    @Id
    private String id;
    private String activityId;
    private String activityName;
    private String type;
    private String label;
    private String settings;
    /**
     * Created eagerly so that getSplit and getJoin do not return null on a new instance, since
     * nothing can replace them later.
     */
    private ActivitySplit split = new ActivitySplit();
    private ActivityJoin join = new ActivityJoin();
    /**
     * These start as empty arrays rather than null, so a new activity reports no inputs or
     * outputs. The setters store the given array itself, so later edits to that array show here.
     */
    private ActivityInterfaceLocation[] inputs = new ActivityInterfaceLocation[0];
    private ActivityInterfaceLocation[] outputs = new ActivityInterfaceLocation[0];

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public ActivitySplit getSplit() {
        return split;
    }

    public ActivityJoin getJoin() {
        return join;
    }

    public ActivityInterfaceLocation[] getInputs() {
        return inputs;
    }

    public void setInputs(ActivityInterfaceLocation[] inputs) {
        this.inputs = inputs;
    }

    public ActivityInterfaceLocation[] getOutputs() {
        return outputs;
    }

    public void setOutputs(ActivityInterfaceLocation[] outputs) {
        this.outputs = outputs;
    }
}
