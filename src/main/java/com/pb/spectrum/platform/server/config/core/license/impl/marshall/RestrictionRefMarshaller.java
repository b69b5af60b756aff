/*
 * Writes a reference to a restriction instead of the restriction itself. It picks a reference
 * marshaller by the restriction's exact runtime class and hands the object and parent node to it.
 * Only the usage and expiration restriction classes are registered, so any other class gets a
 * LicenseMarshallException.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

public class RestrictionRefMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "restriction_ref";
    public static final String IDREF_ATTRIBUTE = "idref";
    
    /**
     * Maps a Restriction class to the Marshaller that writes a reference element for it. It is
     * filled once in the constructor and only read after that.
     */
    private Map restrictionRefMarshallers;
    
    public RestrictionRefMarshaller() {
        restrictionRefMarshallers = new HashMap();
        restrictionRefMarshallers.put(UsageRestriction.class, new UsageRestrictionRefMarshaller());
        restrictionRefMarshallers.put(ExpirationRestriction.class, new ExpirationRestrictionRefMarshaller());
    }
    
    /**
     * @see com.pb.spectrum.platform.server.config.core.license.impl.marshall.Marshaller#marshall(java.lang.Object,
     *      org.dom4j.Node)
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert (object instanceof Restriction);
        Restriction restriction = (Restriction) object;
        
        // The lookup uses getClass(), so it needs an exact class match. A subclass of a registered
        // restriction type finds no entry and takes the exception path below.
        Marshaller marshaller = (Marshaller) restrictionRefMarshallers.get(object.getClass());
        if (marshaller == null) {
            throw new LicenseMarshallException("Unable to locate marshaller for restriction of type: " + restriction.getType());
        }
        
        marshaller.marshall(restriction, parent);
    }

}
