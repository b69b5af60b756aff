/*
 * Reads a module element back into a Module. It takes the trimmed name, the first child element of
 * info as an XML string, and each feature child read through a shared FeatureUnmarshaller. The
 * same context map that carries the license's restriction map is passed to each feature, and
 * features are added in document order.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Module;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class ModuleUnmarshaller extends MarshallerBase implements Unmarshaller {

    /**
     * This is static, so one feature unmarshaller is shared by every ModuleUnmarshaller.
     */
    private static final Unmarshaller featureUnmarshaller = new FeatureUnmarshaller();

    @SuppressWarnings({"unchecked"})
    public Object unmarshall(Node node, Map context) throws LicenseConfigurationException {
        Element moduleElement = (Element) node;
        Module module = new Module();
        // The name is trimmed, so surrounding whitespace from pretty-printing is dropped, and
        // empty text gives null.
        module.setName(getNodeValueTrim(moduleElement, ModuleMarshaller.NAME_ELEMENT));

        Element infoElement = (Element) getNode(moduleElement, ModuleMarshaller.INFO_ELEMENT);
        if (infoElement != null) {
            Element infoContentElement = (Element) infoElement.selectSingleNode("*");
            if (infoContentElement != null) {
                module.setInfo(infoContentElement.asXML());
            }
        }
        
        Element featuresElement = (Element) getNode(moduleElement, ModuleMarshaller.FEATURES_ELEMENT);
        if (featuresElement != null) {
            // Only children named feature are read. A module without a features element keeps no
            // features.
            List featureElements = getNodes(featuresElement, "feature");
            Iterator iterFeatureElements = featureElements.iterator();
            while (iterFeatureElements.hasNext()) {
                Element featureElement = (Element) iterFeatureElements.next();
                Feature feature = (Feature) featureUnmarshaller.unmarshall(featureElement, context);
                module.addFeature(feature);
            }
        }
        return module;
    }
}
