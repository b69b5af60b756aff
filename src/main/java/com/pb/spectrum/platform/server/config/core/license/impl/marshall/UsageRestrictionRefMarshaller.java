package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Writes only a usage_restriction_ref element whose idref names a restriction written in full
 * elsewhere.
 */
public class UsageRestrictionRefMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "usage_restriction_ref";
    public static final String IDREF_ATTRIBUTE = "idref";
    
    /**
     * Marshall a reference to an UsageRestriction to an XML 
     * 
     * @param object object to be marhalled
     * @param parent node to be used as parent
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert(object instanceof UsageRestriction);
        UsageRestriction usageRestriction = (UsageRestriction) object;
        
        Element parentElement = (Element) parent; 
        Element restrictionElement = addElement(parentElement, ROOT_ELEMENT, null);
        // The idref must equal the id that UsageRestrictionMarshaller writes for the same
        // restriction.
        addAttribute(restrictionElement, IDREF_ATTRIBUTE, usageRestriction.getId());
    }
}
