/*
 * Writes a reference to an expiration restriction: an empty expiration_restriction_ref element
 * whose idref attribute carries only the restriction's id, not its dates or amounts.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;

import org.dom4j.Element;
import org.dom4j.Node;

public class ExpirationRestrictionRefMarshaller extends MarshallerBase implements Marshaller {
	public static final String ROOT_ELEMENT = "expiration_restriction_ref";
	public static final String IDREF_ATTRIBUTE = "idref";
	
	public void marshall(Object object, Node parent) throws LicenseMarshallException
	{
		assert (object instanceof ExpirationRestriction);
		ExpirationRestriction expirationRestriction = (ExpirationRestriction)object;
		Element parentElement = (Element)parent;
		Element restrictionElement = addElement(parentElement, ROOT_ELEMENT, null);
		addAttribute(restrictionElement, IDREF_ATTRIBUTE, expirationRestriction.getId());
	}
}
