/*
 * Writes a Mode as a mode element under a parent element. It writes the name, an optional info
 * fragment, and a restrictions element holding one entry per restriction in list order. Each entry
 * is produced by RestrictionRefMarshaller, so full restriction definitions are not written here.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class ModeMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "mode";
    public static final String NAME_ELEMENT = "name";
    public static final String INFO_ELEMENT = "info";
    public static final String RESTRICTIONS_ELEMENT = "restrictions";

    /**
     * This is static, so one reference marshaller is shared by every instance.
     */
    private static Marshaller restrictionMarshaller = new RestrictionRefMarshaller();


    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert object != null;
        Mode mode = (Mode) object;
        Element parentElement = (Element) parent;

        Element modeElement = addElement(parentElement, ROOT_ELEMENT, null);
        addElement(modeElement, NAME_ELEMENT, mode.getName());

        if (mode.getInfo() != null) {
            try {
                // The info text is wrapped in a temporary root so several sibling elements parse.
                // Only child elements are copied, and malformed info becomes a
                // LicenseMarshallException.
                Document infoDocument = parseXML("<info> " + mode.getInfo() + "</info>");
                Element infoElement = addElement(modeElement, INFO_ELEMENT, null);
                infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
            } catch (DocumentException e) {
                throw new LicenseMarshallException(e);
            }
        }

        // The restriction list must be non-null here. An empty list still writes an empty
        // restrictions element.
        List restrictions = mode.getRestrictions();
        Element restrictionsElement = addElement(modeElement, RESTRICTIONS_ELEMENT, null);
        Iterator iterRestrictions = restrictions.iterator();
        while (iterRestrictions.hasNext()) {
            Restriction restriction = (Restriction) iterRestrictions.next();
            restrictionMarshaller.marshall(restriction, restrictionsElement);
        }
    }
}
