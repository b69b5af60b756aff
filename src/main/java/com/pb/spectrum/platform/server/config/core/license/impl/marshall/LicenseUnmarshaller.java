/*
 * Rebuilds a License from a parsed license document, reversing LicenseMarshaller. Header fields
 * are read first. Next, the top-level restrictions section becomes a map keyed by restriction id,
 * which is stored in the shared context under "restrictionMap". This happens before any module is
 * read, so the map is already in the context passed down to each module unmarshaller. Modules are
 * then read in document order and added to the license.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class LicenseUnmarshaller extends AbstractLicenseUnmarshaller {

    private static final String SCHEMA_PATH =
            "com/pb/spectrum/platform/server/config/core/license/license.xsd";

    private Unmarshaller moduleUnmarshaller = new ModuleUnmarshaller();
    private Unmarshaller restrictionUnmarshaller = new RestrictionUnmarshaller();

    public LicenseUnmarshaller(Document document) throws LicenseConfigurationException {
        super(document);
    }

    /**
     * The node is expected to be the document or an element holding a license child. If no license
     * element matches, licenseElement is null and the base getters return nulls and defaults
     * instead of failing.
     */
    @SuppressWarnings("unchecked")
    public Object unmarshall(Node node, Map context) throws LicenseConfigurationException {
        License license = new License();
        Element licenseElement = (Element) getNode(node, LicenseMarshaller.ROOT_ELEMENT);
        license.setName(getNodeValue(licenseElement, LicenseMarshaller.NAME_ELEMENT));
        license.setCreationDate(getNodeValue(licenseElement, LicenseMarshaller.CREATION_DATE_ELEMENT));
        // Empty text comes back as null, because getNodeValue maps empty to null when no default
        // is given.
        license.setVersion(getNodeValue(licenseElement, LicenseMarshaller.VERSION_ELEMENT));

        String osType = getNodeValue(licenseElement, LicenseMarshaller.OS_TYPE_ELEMENT);
        if ((osType != null) && (!osType.equals(""))) {
            license.setOsType(osType);
        }
        String hostName = getNodeValue(licenseElement, LicenseMarshaller.HOST_NAME_ELEMENT);
        if ((hostName != null) && (!hostName.equals(""))) {
            license.setHostName(hostName);
        }

        // Returns -1 when the element is missing or empty, which matches the marshaller's rule of
        // omitting negative limits. Non-numeric or padded text throws NumberFormatException.
        license.setCpuLimit(getIntValue(licenseElement, LicenseMarshaller.CPU_LIMIT_ELEMENT, -1));

        // The info section may be missing or empty; only its first child element is kept.
        Element infoElement = (Element) getNode(licenseElement, LicenseMarshaller.INFO_ELEMENT);
        if (infoElement != null) {
            Element infoContentElement = (Element) infoElement.selectSingleNode("*");
            if (infoContentElement != null) {
                license.setInfo(infoContentElement.asXML());
            }
        }


        // The context map must be mutable; the restriction map is put into it before modules are
        // read so later readers see it.
        Map restrictionMap = unmarshallRestrictions(licenseElement, context);
        context.put("restrictionMap", restrictionMap);

        Element modulesElement = (Element) getNode(licenseElement, LicenseMarshaller.MODULES_ELEMENT);
        if (modulesElement != null) {
            // Only children named module are read; other children of modules are ignored.
            List moduleElements = getNodes(modulesElement, ModuleMarshaller.ROOT_ELEMENT);
            Iterator iterModuleNodes = moduleElements.iterator();
            while (iterModuleNodes.hasNext()) {
                Element moduleElement = (Element) iterModuleNodes.next();
                Module module = (Module) moduleUnmarshaller.unmarshall(moduleElement, context);
                license.addModule(module);
            }
        }
        return license;
    }

    /**
     * Reads every child element of restrictions, whatever its name. A later restriction with the
     * same id replaces an earlier one in the map, and a missing section gives an empty map.
     */
    private Map unmarshallRestrictions(Element licenseElement, Map context) throws LicenseConfigurationException {
        HashMap restrictionMap = new HashMap();
        Element restrictionsElement = (Element) getNode(licenseElement, LicenseMarshaller.RESTRICTIONS_ELEMENT);
        if (restrictionsElement != null) {
            List restrictionElements = getNodes(restrictionsElement, "*");
            Iterator iterRestrictionElements = restrictionElements.iterator();
            while (iterRestrictionElements.hasNext()) {
                Element restrictionElement = (Element) iterRestrictionElements.next();
                Restriction restriction = (Restriction)
                        restrictionUnmarshaller.unmarshall(restrictionElement, context);
                restrictionMap.put(restriction.getId(), restriction);
            }

        }
        return restrictionMap;
    }

    /**
     * Returns the classpath location of the license schema.
     */
    public String getSchemaPath() {
        return SCHEMA_PATH;
    }
}
