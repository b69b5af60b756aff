/*
 * Reads a mode element back into a Mode. It takes the name, the first child element of info as an
 * XML string, and every child of the restrictions element. Each restriction child goes through
 * RestrictionRefUnmarshaller with the shared context and is added in document order.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class ModeUnmarshaller extends MarshallerBase implements Unmarshaller {

    private Unmarshaller restrictionUnmarshaller = new RestrictionRefUnmarshaller();

    @SuppressWarnings({"unchecked"})
    public Object unmarshall(Node node, Map context) throws LicenseConfigurationException {
        Element modeElement = (Element) node;
        Mode mode = new Mode();
        // The name is taken as written, without trimming, unlike the module name.
        mode.setName(getNodeValue(modeElement, ModeMarshaller.NAME_ELEMENT));
        Element infoElement = (Element) getNode(modeElement, ModeMarshaller.INFO_ELEMENT);
        if (infoElement != null) {
            Element infoContentElement = (Element) infoElement.selectSingleNode("*");
            if (infoContentElement != null) {
                mode.setInfo(infoContentElement.asXML());
            }
        }
        
        // Selects every child element of restrictions, whatever its name. A mode with no
        // restrictions element yields an empty list, so the loop does nothing.
        List restrictionElements = getNodes(modeElement, ModeMarshaller.RESTRICTIONS_ELEMENT + "/*");
        Iterator iterRestrictionElements = restrictionElements.iterator();
        while (iterRestrictionElements.hasNext()) {
            Element restrictionElement = (Element) iterRestrictionElements.next();
            Restriction restriction = (Restriction) restrictionUnmarshaller.unmarshall(restrictionElement,
                    context);
            mode.addRestriction(restriction);
        }
        return mode;
    }
}
