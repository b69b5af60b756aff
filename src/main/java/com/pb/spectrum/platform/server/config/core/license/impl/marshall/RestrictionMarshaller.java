/*
 * Writes a restriction by looking up a type-specific marshaller keyed by the restriction's exact
 * runtime class. Usage and expiration restrictions are registered in the constructor, and any
 * other class is rejected.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

public class RestrictionMarshaller extends MarshallerBase implements Marshaller {

    /**
     * The map is filled once in the constructor and only read afterwards.
     */
    private Map marshallerMap = new HashMap();

    public RestrictionMarshaller() {
        marshallerMap.put(UsageRestriction.class,
                new UsageRestrictionMarshaller());
        marshallerMap.put(ExpirationRestriction.class,
                new ExpirationRestrictionMarshaller());
    }

    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        // The lookup uses the exact class, so a subclass of UsageRestriction or
        // ExpirationRestriction finds no entry and is rejected.
        Marshaller restrictionMarshaller = (Marshaller) marshallerMap.get(object.getClass());
        // An unregistered restriction type raises a LicenseMarshallException that names its class.
        if (restrictionMarshaller == null) {
            throw new LicenseMarshallException("Unable to find marshaller for restriction type: " +
                    object.getClass());
        }
        restrictionMarshaller.marshall(object, parent);
    }
}
