/*
 * Writes activity locations into a DOM tree as XML that ActivityLocationUnmarshaller reads back.
 * marshall picks an element by the location's type. A concrete location becomes concrete_location,
 * which may hold one stream_location. A reference becomes ref_location, which names its target
 * only by ref_id. Any other location type, and any data source other than a stream, raises
 * IllegalArgumentException, so a new type needs a branch both here and in the unmarshaller.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.TempStreamDataSourceLocation;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshaller to persist activity location
 *
 */
public class ActivityLocationMarshaller extends AbstractMarshaller implements
        Marshaller<ActivityInterfaceLocation>, ActivityLocationXML {

    public ActivityLocationMarshaller() {
    }

    /**
     * {@see Marshaller#marshall(Object, Node)}
     */
    @Override
    public void marshall(ActivityInterfaceLocation object, Node parentNode)
            throws MarshallerException {
        // The cast assumes the parent is an element; a non-element node fails here with
        // ClassCastException before anything is written.
        Element parentElement = (Element) parentNode;
        if (object instanceof ConcreteActivityLocation) {
            // The location is passed without narrowing, since marshallConcrete only uses the id,
            // name and data source location available on the interface.
            marshallConcrete(object, parentElement);
        } else if (object instanceof RefActivityLocation) {
            marshallRef((RefActivityLocation)object, parentElement);
        } else {
            // A null location also reaches this branch, but getClass() then throws
            // NullPointerException instead.
            throw new IllegalArgumentException("Unknown location type: " +
                    object.getClass());
        }
    }

    private void marshallConcrete(ActivityInterfaceLocation location,
            Element parentElement) {
        if (location != null) {
            Element rootElement = addElement(parentElement, "concrete_location");
            // The id is optional for concrete locations; without one, the unmarshaller does not
            // cache the location and its XPath lookup cannot match it, so no ref can point to it.
            if (location.getId() != null) {
                rootElement.setAttribute("id", location.getId());
            }
            rootElement.setAttribute("name", location.getName());
            // A concrete location without a data source writes no child element and reads back
            // with a null location.
            if (location.getLocation() != null) {
                if (location.getLocation() instanceof
                        StreamDataSourceLocation) {
                    marshallStream((StreamDataSourceLocation)
                        location.getLocation(), rootElement);
                } else {
                    throw new IllegalArgumentException(
                        "Unsupported data source location type: " +
                            location.getLocation().getClass());
                }
            }
        }
    }

    private void marshallRef(RefActivityLocation location,
            Element parentElement) {
        if (location != null) {
            Element rootElement = addElement(parentElement, "ref_location");
            // Unlike for concrete locations, the ref's own id is written without a null check.
            rootElement.setAttribute("id", location.getId());
            rootElement.setAttribute("name", location.getName());
            // Only the target's id is stored. On reading, the unmarshaller resolves it from its
            // cache or by searching the document for a concrete_location or ref_location with that
            // id, so the target must be written into the same document. A ref with no target
            // passes null here, and an empty or missing ref_id reads back without a target.
            rootElement.setAttribute("ref_id", location.getRef() != null ?
                location.getRef().getId() : null);
        }
    }

    private void marshallStream(StreamDataSourceLocation location,
            Element parentElement) {
        if (location != null) {
            Element locElement = addElement(parentElement, "stream_location");
            locElement.setAttribute("id", location.getId());
            // Temporary streams store only the flag and no URL; the unmarshaller rebuilds them as
            // TempStreamDataSourceLocation when temp is true.
            if (location instanceof TempStreamDataSourceLocation) {
                locElement.setAttribute("temp", "true");
            } else {
                // Other streams write the URL as a url child element. When that element is blank
                // on reading, the unmarshaller builds the URL from protocol, host, port and path
                // children, which this marshaller never writes.
                addElement(locElement, "url", location.getUrl());
            }
        }
    }
}
