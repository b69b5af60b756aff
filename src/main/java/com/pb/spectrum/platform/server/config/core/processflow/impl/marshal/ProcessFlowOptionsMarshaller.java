/*
 * Writes a processflow_options element under the parent, with one activity child per label in the
 * options' inputs map. Each activity child holds an inputs list and an outputs list of locations,
 * all written by one shared ActivityLocationMarshaller.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessflowOptions;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the runtime inputs and outputs of a process flow, one element per activity label.
 */
public class ProcessFlowOptionsMarshaller extends AbstractMarshaller implements Marshaller<ProcessflowOptions> {

    @Override
    public void marshall(ProcessflowOptions options, Node parent) throws MarshallerException {
        Element root = addElement(parent, "processflow_options");
        ActivityLocationMarshaller locationMarshaller = new ActivityLocationMarshaller();
        // Iteration follows the inputs map, so a label present only in the outputs is not written,
        // and element order follows that map's own order.
        for (Map.Entry<String, List<ActivityInterfaceLocation>> inputs : options.getInputs().entrySet()) {
            Element activity = addElement(root, "activity");
            activity.setAttribute("label", inputs.getKey());
            addLocations(activity, "inputs", inputs.getValue(), locationMarshaller);
            // The outputs are looked up by the same label as the current inputs entry.
            addLocations(activity, "outputs", options.getOutputs().get(inputs.getKey()), locationMarshaller);
        }
    }

    /**
     * Appends a child named inputs or outputs and writes each location into it in list order; an
     * empty list leaves an empty child element.
     */
    private void addLocations(Element activity, String name, List<ActivityInterfaceLocation> locations,
            ActivityLocationMarshaller locationMarshaller) throws MarshallerException {
        Element element = addElement(activity, name);
        for (ActivityInterfaceLocation location : locations) {
            locationMarshaller.marshall(location, element);
        }
    }
}
