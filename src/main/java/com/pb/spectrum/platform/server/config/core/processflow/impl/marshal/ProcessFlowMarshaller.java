/*
 * Serializes an ImportedProcessflow into a process_flow element appended to the given parent node,
 * with the exposed flag as an attribute, the flow name as a child, and each activity written by
 * ActivityMarshaller under an activities child in list order.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ImportedProcessflow;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an exported process flow: the root element carries the exposed flag, then the flow's
 * name and its activities. ImportProcessFlowUnmarshaller reads it back.
 */
public class ProcessFlowMarshaller extends AbstractMarshaller implements Marshaller<ImportedProcessflow> {
    /**
     * Package-visible so the unmarshaller checks the same root name.
     */
    static final String ROOT = "process_flow";

    @Override
    public void marshall(ImportedProcessflow importedProcessflow, Node parent) throws MarshallerException {
        Element root = addElement(parent, ROOT);
        // Written as the text "true" or "false"; the unmarshaller reads it back, with false when
        // the attribute is absent.
        root.setAttribute("exposed", String.valueOf(importedProcessflow.isExposed()));
        addElement(root, "name", importedProcessflow.getName());
        Element activities = addElement(root, "activities");
        // One marshaller instance is reused for every activity.
        ActivityMarshaller activityMarshaller = new ActivityMarshaller();
        for (ProcessFlowActivityDefinition activity : importedProcessflow.getProcessFlow().getActivities()) {
            activityMarshaller.marshall(activity, activities);
        }
    }
}
