/*
 * Turns a process_flow element, or a document whose root is one, back into an ImportedProcessflow.
 * It checks the root name, reads the flow name, unmarshals each activities/activity element in
 * document order into the flow's activity list, and finally reads the exposed attribute. Any other
 * root element is rejected with a MarshallerException.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ImportedProcessflow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads what ProcessFlowMarshaller writes. The activities share one location unmarshaller, so
 * references between their locations resolve.
 */
public class ImportProcessFlowUnmarshaller extends AbstractMarshaller implements Unmarshaller<ImportedProcessflow> {

    @Override
    public ImportedProcessflow unmarshall(Node node) throws MarshallerException {
        // Accepts either a whole document or the element itself; any other node type fails the
        // cast.
        Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        // The expected root name comes from ProcessFlowMarshaller.ROOT, so reader and writer stay
        // in agreement.
        if (!ProcessFlowMarshaller.ROOT.equals(root.getNodeName())) {
            throw new MarshallerException(new IllegalArgumentException("Not a process flow: " + root.getNodeName()));
        }
        ProcessFlowVersionDefinition processFlow = new ProcessFlowVersionDefinition();
        processFlow.setName(getStringValue(root, "name"));
        // Built once, outside the loop, so all activities go through the same location
        // unmarshaller instance.
        ActivityUnmarshaller activityUnmarshaller = new ActivityUnmarshaller(new ActivityLocationUnmarshaller());
        NodeList activities = getNodes(root, "activities/activity");
        for (int i = 0; i < activities.getLength(); i++) {
            processFlow.getActivities().add(
                    (ProcessFlowActivityDefinition) activityUnmarshaller.unmarshall((Element) activities.item(i)));
        }
        ImportedProcessflow importedProcessflow = new ImportedProcessflow();
        // A missing exposed attribute reads as false.
        importedProcessflow.setExposed(getBooleanValue(root, "@exposed", false));
        importedProcessflow.setProcessFlow(processFlow);
        return importedProcessflow;
    }
}
