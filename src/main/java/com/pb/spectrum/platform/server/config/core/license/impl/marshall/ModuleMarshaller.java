/*
 * Writes a Module as a module element under a parent element. It writes the name, an optional info
 * fragment, and a features element holding each feature written by a shared FeatureMarshaller in
 * list order. LicenseMarshaller calls it once per module.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.Module;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class ModuleMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "module";
    public static final String NAME_ELEMENT = "name";
    public static final String INFO_ELEMENT = "info";
    public static final String FEATURES_ELEMENT = "features";

    /**
     * This is static, so one feature marshaller is shared by every ModuleMarshaller.
     */
    private static Marshaller featureMarshaller = new FeatureMarshaller();

    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert object instanceof Module;

        Element parentElement = (Element) parent;
        Module module = (Module) object;

        Element moduleElement = addElement(parentElement, ROOT_ELEMENT, null);
        addElement(moduleElement, NAME_ELEMENT, module.getName());

        if (module.getInfo() != null) {
            try {
                // The info fragment is wrapped in a temporary root so several sibling elements
                // parse. Only the child elements are copied, and a parse failure becomes a
                // LicenseMarshallException.
                Document infoDocument = parseXML("<info> " + module.getInfo() + "</info>");
                Element infoElement = addElement(moduleElement, INFO_ELEMENT, null);
                infoElement.setContent(infoDocument.getRootElement().selectNodes("*"));
            } catch (DocumentException e) {
                throw new LicenseMarshallException(e);
            }
        }

        // The feature list must be non-null here. The features element is written even when the
        // list is empty.
        List features = module.getFeatures();
        Element featuresElement = addElement(moduleElement, FEATURES_ELEMENT, null);
        Iterator iterFeatures = features.iterator();
        while (iterFeatures.hasNext()) {
            Feature feature = (Feature) iterFeatures.next();
            featureMarshaller.marshall(feature, featuresElement);
        }
    }
}
