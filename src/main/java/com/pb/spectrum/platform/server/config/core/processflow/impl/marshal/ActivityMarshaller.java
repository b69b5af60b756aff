/*
 * Writes one process flow activity as an activity element whose id attribute and child elements
 * match what ActivityUnmarshaller reads. The name, type and label are always written, while split,
 * join and settings are written only when present. Input and output locations are handed to an
 * ActivityLocationMarshaller, which adds one element per location inside inputs and outputs.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshaller to persist an activity
 *
 */
public class ActivityMarshaller extends AbstractMarshaller 
        implements Marshaller<ProcessFlowActivityDefinition>, ActivityXML {

    public ActivityMarshaller() {
    }

    /**
     * @see Marshaller#marshall(Object, Node)
     */  
    @Override
    public void marshall(ProcessFlowActivityDefinition activity, 
            Node parentElement) throws MarshallerException {
        Element rootElement = addElement(parentElement, "activity");
        rootElement.setAttribute("id", activity.getActivityId());
        addElement(rootElement, "activity_name", activity.getActivityName());
        addElement(rootElement, "activity_type", activity.getType());
        addElement(rootElement, "label", activity.getLabel());

        // Split and join are optional; each type is stored as an attribute, which the unmarshaller
        // reads back through @type.
        if (activity.getSplit() != null) {
            Element splitElement = addElement(rootElement, "split");
            splitElement.setAttribute("type", activity.getSplit().
                getSplitType());
        }
        if (activity.getJoin() != null) {
            Element joinElement = addElement(rootElement, "join");
            joinElement.setAttribute("type", activity.getJoin().
                getJoinType());
        }
        // Settings are escaped and written as a CDATA section
        if ((activity.getSettings() != null) &&
                (activity.getSettings().trim().length() != 0)) {
            // Escaping is applied inside the CDATA wrapper as well, and the unmarshaller undoes it
            // with unescapeXml. Example: settings a<b are stored as a&lt;b, read back as that text
            // and restored to a<b. A blank string such as three spaces fails the trim check, so no
            // settings element is written.
            String settingsStr = StringEscapeUtils
                .escapeXml(activity.getSettings());
            Element settingsElement = addElement(rootElement, "settings");
            addCDATASection(settingsElement, settingsStr);
        }
        // One location marshaller serves both lists and writes each location in array order, which
        // is the order the unmarshaller reads them back.
        ActivityLocationMarshaller locationMarshaller = 
                new ActivityLocationMarshaller();
        addLocations(rootElement, "inputs", activity.getInputs(),
            locationMarshaller);
        addLocations(rootElement, "outputs", activity.getOutputs(),
            locationMarshaller);
    }

    private void addLocations(Element rootElement, String name,
            ActivityInterfaceLocation[] locations, Marshaller<ActivityInterfaceLocation>
            marshaller) throws MarshallerException {
        // A null array writes no element and an empty array writes an empty one; both read back as
        // an empty array.
        if (locations != null) {
            Element locationsElement = addElement(rootElement, name, null);
            for (ActivityInterfaceLocation location : locations) {
                // A null entry in the array fails in ActivityLocationMarshaller.marshall with
                // NullPointerException.
                marshaller.marshall(location, locationsElement);
            }
        }
    }
}
