package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.g1.dcg.activity.DataSourceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.TempStreamDataSourceLocation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Unmarshaller for activity locations.  Locations already unmarshalled by
 * this instance are cached by id and reused.
 *
 */
public class ActivityLocationUnmarshaller extends AbstractMarshaller 
    implements Unmarshaller<ActivityInterfaceLocation>, ActivityLocationXML {

    /**
     * Cache of every location built by this instance, keyed by id. Ids are therefore assumed
     * unique across all elements this instance reads, and repeated ids share one object.
     */
    private Map<String, ActivityInterfaceLocation> locations;

    public ActivityLocationUnmarshaller() {
        locations = new HashMap<>();
    }

    /**
     * {@see Unmarshaller#unmarshall(Node)}
     */
    @Override
    public ActivityInterfaceLocation unmarshall(Node rootElement)
            throws MarshallerException {
        try {
            // The cache is checked before the element name, so an id seen before returns the
            // cached object whatever element carries it now. Locations without an id are never
            // shared.
            String id = getStringValue(rootElement, "@id");
            ActivityInterfaceLocation location = id == null || id.isEmpty() ? null : locations.get(id);
            if (location == null) {
                if ("concrete_location".equals(rootElement.getNodeName())) {
                    location = unmarshallConcrete(rootElement);
                } else if ("ref_location".equals(rootElement.getNodeName())) {
                    location = unmarshallRef(rootElement);
                } else {
                    throw new IllegalArgumentException(
                        "Unrecognized location element " +
                                rootElement.getNodeName());
                }
                // The location is cached only after it is fully built, so later refs and later
                // occurrences of the same id reuse this object.
                if (id != null && !id.isEmpty()) {
                    locations.put(id, location);
                }
            }
            return location;
        } catch (MalformedURLException e) {
            throw new MarshallerException(e);
        }
    }

    private ConcreteActivityLocation unmarshallConcrete(Node rootElement)
            throws MarshallerException, MalformedURLException {
        ConcreteActivityLocation location = new ConcreteActivityLocation();
        location.setId(getStringValue(rootElement, "@id"));
        location.setName(getStringValue(rootElement, "@name"));
        DataSourceLocation loc = null;
        Element locElement = (Element) getNode(rootElement, "stream_location");
        if (locElement != null) {
            loc = unmarshallStream(locElement);
        }
        location.setLocation(loc);
        return location;
    }

    private RefActivityLocation unmarshallRef(Node rootElement)
            throws MarshallerException {
        RefActivityLocation location = new RefActivityLocation();
        location.setId(getStringValue(rootElement, "@id"));
        location.setName(getStringValue(rootElement, "@name"));
        String refId = getStringValue(rootElement, "@ref_id");
        // If already unmarshalled by now
        ActivityInterfaceLocation refLoc = locations.get(refId);
        // A ref may point to a location that appears later in the document. Example: ref_location
        // id="b" ref_id="a" placed before concrete_location id="a" parses "a" here. When "a" is
        // reached directly, the cache returns the same object. A ref saved without a target has an
        // empty ref_id and reads back without a target.
        if (refLoc == null && refId != null && !refId.isEmpty()) {
            // Not yet unmarshalled; look up the referenced element in the
            // document
            final String XPATH = "//" + "concrete_location" + "[@id='" + refId
                    + "'] | //" + "ref_location"
                    + "[" + "@id" + "='" + refId + "']";
            // "//" searches from the document root, so the target can sit in any activity's inputs
            // or outputs.
            Element referencedLocElement = (Element) getNode(rootElement,
                    XPATH);
            // Cannot find referenced location
            if (referencedLocElement == null) {
                // Reported as IllegalArgumentException, not MarshallerException, so it passes
                // through unwrapped.
                throw new IllegalArgumentException(
                        "Cannot find referenced location with id=" + refId);
            }
            refLoc = unmarshall(referencedLocElement);
        }
        location.setRef(refLoc);
        return location;
    }

    private DataSourceLocation unmarshallStream(Element rootElement) 
            throws MalformedURLException, MarshallerException {
        StreamDataSourceLocation streamLocation = null;
        // A missing temp attribute means a regular stream location.
        boolean isTemp = getBooleanValue(rootElement, "@temp", false);
        if (isTemp) {
            streamLocation = new TempStreamDataSourceLocation();
        } else {
            streamLocation = new StreamDataSourceLocation();
            String urlString = getStringValue(rootElement, "url");
            if ((urlString != null) && (urlString.trim().length() > 0)) {
                streamLocation.setUrl(urlString);
            } else {
                String protocol = getStringValue(rootElement, "protocol");
                String host = getStringValue(rootElement, "host");
                int port = getIntValue(rootElement, "port", -1);
                String path = getStringValue(rootElement, "path");
                streamLocation.setUrl(new URL(protocol, host, port, 
                        path).toString());
            }
        }
        // The id is set for temp and regular locations alike.
        streamLocation.setId(getStringValue(rootElement, "@id"));
        return streamLocation;
    }
}
