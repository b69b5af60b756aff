package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Activity unmarshaller used to unmarshall individual activities.
 * ActivityLocationUnmarshaller is required to support REF locations.
 * Also provides method to access the created activities if required.
 *
 */
public class ActivityUnmarshaller extends AbstractMarshaller 
        implements ActivityXML {

    /**
     * Shared location unmarshaller, so references between locations resolve to the same objects
     * across every activity read through it.
     */
    private ActivityLocationUnmarshaller locationUnmarshaller;
    private Map<String, ProcessFlowActivityDefinition> activities;

    /**
     * The caller supplies the location unmarshaller so that several activities, or the caller
     * itself, can share its id cache.
     */
    ActivityUnmarshaller(ActivityLocationUnmarshaller locationUnmarshaller) {
        this.locationUnmarshaller = locationUnmarshaller;
        this.activities = new HashMap<>();
    }

    /**
     * Builds one ProcessFlowActivityDefinition from an activity element and records it by id. It
     * is returned as Object.
     */
    public Object unmarshall(Element rootElement) throws MarshallerException {
        ProcessFlowActivityDefinition activity = new ProcessFlowActivityDefinition();
        activity.setActivityId(getNodeValue(rootElement, "@id"));
        activity.setActivityName(getNodeValue(rootElement, "activity_name"));
        activity.setType(getNodeValue(rootElement, "activity_type"));
        activity.setLabel(getNodeValue(rootElement, "label"));
        Element splitElement = (Element) getNode(rootElement, "split");
        // getSplit() and getJoin() are dereferenced on a freshly created definition, so the
        // definition must provide non-null split and join holders.
        activity.getSplit().setSplitType(getNodeValue(splitElement,
            "@type"));
        Element joinElement = (Element) getNode(rootElement, "join");
        activity.getJoin().setJoinType(getNodeValue(joinElement, 
            "@type"));
        String settingsStr = getNodeValue(rootElement, "settings");
        // Reverses the escapeXml applied by ActivityMarshaller.
        settingsStr = StringEscapeUtils.unescapeXml(settingsStr);
        activity.setSettings(settingsStr);
        activity.setInputs(getLocations(rootElement, "inputs"));
        activity.setOutputs(getLocations(rootElement, "outputs"));
        // A later activity with the same id replaces the earlier one in the map.
        activities.put(activity.getActivityId(), activity);
        return activity;
    }

    /**
     * Get the activities that have been unmarshalled so far, mapped
     * by {id, activity}
     * @return a map of activities
     */
    public Map getActivities() {
        // Returns the live internal map, so later unmarshall calls keep adding to what callers
        // hold.
        return activities;
    }

    /**
     * Unmarshalls the location elements below the named child element.
     * @return the locations found, empty if the child element is missing
     */
    private ActivityInterfaceLocation[] getLocations(Element rootElement,
            String elementName) throws MarshallerException {
        List<ActivityInterfaceLocation> locations = new ArrayList<>();
        Element locationsElement = (Element) getNode(rootElement, elementName);
        if (locationsElement != null) {
            // Every element child is treated as a location, in document order, which becomes the
            // array order.
            NodeList nodeList = getNodes(locationsElement, "*"); 
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element node = (Element) nodeList.item(i);
                locations.add(locationUnmarshaller.unmarshall(node));
            }
        }
        // A missing container yields an empty array, never null.
        return locations.toArray(new ActivityInterfaceLocation[locations.size()]);
    }
}
