/*
 * A mutable description of one stage: its name, whether it is a service, its version, the exposed
 * dataflow and version id behind it, palette and reporting flags, dynamic-port and remoting flags,
 * its product group and its StageInterface. clone makes a full copy through serialization, so
 * every field, including the StageInterface, must be serializable for the copy to succeed.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.g1.dcg.stage.metadata.StageInterface;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Description of one stage. A stage backed by an exposed dataflow (a service or a subflow) names
 * that dataflow and the exposed version id.
 */
public class StageMetadata implements Cloneable, Serializable {
    private String name;
    private boolean service;
    /**
     * Like allowDynamicInputPorts, allowDynamicOutputPorts, remotable and productGroup, this field
     * has only a getter, so it keeps its null or false default on a new instance.
     */
    private Version version;
    private String dataflow;
    private String dataflowId;
    private boolean paletteItem;
    private boolean reportable;
    private boolean allowDynamicInputPorts;
    private boolean allowDynamicOutputPorts;
    private boolean remotable;
    private String productGroup;
    private StageInterface stageInterface;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public Version getVersion() {
        return version;
    }

    public String getDataflow() {
        return dataflow;
    }

    public void setDataflow(String dataflow) {
        this.dataflow = dataflow;
    }

    public String getDataflowId() {
        return dataflowId;
    }

    public void setDataflowId(String dataflowId) {
        this.dataflowId = dataflowId;
    }

    public boolean isPaletteItem() {
        return paletteItem;
    }

    public void setPaletteItem(boolean paletteItem) {
        this.paletteItem = paletteItem;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isAllowDynamicInputPorts() {
        return allowDynamicInputPorts;
    }

    public boolean isAllowDynamicOutputPorts() {
        return allowDynamicOutputPorts;
    }

    public boolean isRemotable() {
        return remotable;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public void setStageInterface(StageInterface stageInterface) {
        this.stageInterface = stageInterface;
    }

    /**
     * A deep copy: the stage interface and its options are not shared with this one.
     */
    @Override
    public StageMetadata clone() {
        // Serializes this object and reads it back, so the copy shares no mutable state with the
        // original. This costs more than copying fields, and it throws SerializationException if
        // any field cannot be serialized.
        return SerializationUtils.clone(this);
    }
}
