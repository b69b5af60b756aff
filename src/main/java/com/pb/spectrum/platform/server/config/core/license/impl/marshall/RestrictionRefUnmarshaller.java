/*
 * Turns a reference element back into a Restriction that was already unmarshalled. It reads the
 * idref attribute and looks it up in the map that the context holds under
 * RestrictionUnmarshaller.RESTRICTION_MAP. That map has to be put into the context before any
 * reference is read.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class RestrictionRefUnmarshaller extends MarshallerBase implements Unmarshaller {

    /**
     * @see com.pb.spectrum.platform.server.config.core.license.impl.marshall.Unmarshaller#unmarshall(org.dom4j.Node,
     *      java.util.Map)
     */
    public Object unmarshall(Node node, Map context) throws LicenseMarshallException {
        Element restrictionRefElement = (Element) node;
        
        String restrictionId = restrictionRefElement.attributeValue(RestrictionRefMarshaller.IDREF_ATTRIBUTE);
        // The context must already hold this map under this key, or restrictionMap is null here.
        Map restrictionMap = (Map) context.get(RestrictionUnmarshaller.RESTRICTION_MAP);
        Restriction restriction = (Restriction) restrictionMap.get(restrictionId);
        
        // A reference to an id that is not in the map fails the whole unmarshall rather than
        // returning null.
        if (restriction == null) {
            throw new LicenseMarshallException("Restriction does not exist: " + restrictionId);
        }
        
        return restriction;
    }

}
