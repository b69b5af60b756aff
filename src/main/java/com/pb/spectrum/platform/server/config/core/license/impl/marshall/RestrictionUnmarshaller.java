/*
 * Sends a restriction element to an unmarshaller chosen by the element's tag name. The choices are
 * a full usage restriction, an expiration restriction, or a restriction_ref that resolves to a
 * restriction read earlier. The context map is passed on unchanged, so the reference unmarshaller
 * sees the RESTRICTION_MAP that the caller stored.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class RestrictionUnmarshaller extends MarshallerBase implements Unmarshaller {

    /**
     * The context key under which the id-to-Restriction map must be stored for restriction_ref
     * elements to resolve.
     */
    public static final String RESTRICTION_MAP = "restrictionMap";
    
    /**
     * Maps an element name to its Unmarshaller. The keys must match the root element names the
     * marshallers write.
     */
    private Map unmarshallerMap;
    
    public RestrictionUnmarshaller() {
        unmarshallerMap = new HashMap();
        unmarshallerMap.put(UsageRestrictionMarshaller.ROOT_ELEMENT, new UsageRestrictionUnmarshaller());
        // This key is a literal tag name rather than a shared constant, so it has to match the
        // expiration marshaller's root element by hand.
        unmarshallerMap.put("expiration_restriction", new ExpirationRestrictionUnmarshaller());
        unmarshallerMap.put(RestrictionRefMarshaller.ROOT_ELEMENT, new RestrictionRefUnmarshaller());
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.license.impl.marshall.Unmarshaller#unmarshall(org.dom4j.Node,
     *      java.util.Map)
     */
    public Object unmarshall(Node node, Map context) throws LicenseConfigurationException {
        Element restrictionElement = (Element) node;
        String restrictionType = restrictionElement.getName();
        
        // Any tag name not among the three registered keys gives null here and raises the
        // exception below.
        Unmarshaller unmarshaller = (Unmarshaller) unmarshallerMap.get(restrictionType);
        if (unmarshaller == null) {
            throw new LicenseMarshallException("Unable to find unmarshaller for restriction type: " + restrictionType);
        }
        
        return unmarshaller.unmarshall(restrictionElement, context);
    }
}
